package com.pelmerix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the app in the foreground from Main's start until Close. Its notification hands Settings,
 * Close and a tap on itself to NotificationIntentService.
 */
public class DimScreenService extends Service {

	public static DimScreenService instance;

	public static ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("bot", "Like bot", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "bot");
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.ic_menu_info_details)
				.setContentTitle("Like bot is running")
				.setOngoing(true)
				.setContentIntent(action("CLICK_LAYOUT_CLICKSETTING"))
				.addAction(0, "Settings", action("CLICK_SETTING"))
				.addAction(0, "Close", action("CLICK_CLOSE"));
		startForeground(1, builder.build());
		return super.onStartCommand(intent, flags, startId);
	}

	private PendingIntent action(String action) {
		return PendingIntent.getService(this, 0,
				new Intent(this, NotificationIntentService.class).setAction(action),
				PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}
}
