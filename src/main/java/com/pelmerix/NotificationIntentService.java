/*
 * Handles taps from notification actions and offers static helpers that stop DimScreenService and
 * close the app. onHandleIntent runs on the IntentService worker thread and routes "CLICK_SETTING"
 * and "CLICK_LAYOUT_CLICKSETTING" to openMainActivity and "CLICK_CLOSE" to closeApp. closeApp
 * waits on a pool thread, then on the main thread stops and unbinds the dim service, shows the
 * home screen and exits the process.
 */
package com.pelmerix;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

public class NotificationIntentService extends IntentService {

	public NotificationIntentService() {
		super("notificationIntentService");
	}

	private void openMainActivity() {
		// On API levels above P this returns at once, so main is reopened only on P and below.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) return;
		sendBroadcast(new Intent(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		final Intent main = new Intent(this,
				Main.class);

		// An existing Main instance is reordered to the front from its own context; without one a
		// new task is needed because a service context starts it.
		main.addFlags((Main.instance == null ? Intent.FLAG_ACTIVITY_NEW_TASK
				: Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

		if (Main.instance != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				main.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Main.instance.startActivity(main);
			}

		}else {
			main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(main);
		}
	}
	
	/**
	 * The delay is slept in doInBackground on the thread pool; onPostExecute then does the
	 * shutdown, so a failed unbind does not stop the home launch or the exit.
	 */
	public static void closeAppAfterDelay(final Context c, final int delay) {
		(new AsyncTask<String, String, Void>() {            
			
			@Override
            protected void onPostExecute(Void result) {
				try {
					Intent back_intent = new Intent(c.getApplicationContext(), DimScreenService.class);
					c.stopService(back_intent);

					try {
						c.getApplicationContext().unbindService(DimScreenService.serviceConnection);
					}catch (final Throwable t) {
						t.printStackTrace();
					}

					Intent startMain = new Intent();
					startMain.setAction(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(startMain);

					// Ends the process right after the home screen is requested.
					System.exit(0);

				}catch (final Throwable t) {
					t.printStackTrace();
				}
            } 
			@Override
            protected void onPreExecute() { 
        	}   
			@Override
			protected Void doInBackground(String... m) {
				try {
					Thread.sleep(delay);
				} catch (final Throwable e) {
					e.printStackTrace();
				} 
				
				return null;
			}
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);  
	}
	
	public static void closeApp(final Context c) {
		closeAppAfterDelay(c, 0);
	}
	
	/**
	 * Removes the foreground notification, cancels all of this app's notifications, then stops and
	 * unbinds the service; instance is cleared only if unbinding does not throw.
	 */
	public static void stopDimService(final Context c) {
		try {
			if (DimScreenService.instance != null) {
				DimScreenService.instance.stopForeground(true);
			}
			
			NotificationManager notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
			if(notificationManager!= null){
				notificationManager.cancelAll();
			}
			
			
			try {
				Intent back_intent = new Intent(c, DimScreenService.class);
				c.stopService(back_intent);

				if (DimScreenService.instance != null) {
					DimScreenService.instance.stopSelf();
					DimScreenService.instance.onDestroy();
				}
				
				c.getApplicationContext().unbindService(DimScreenService.serviceConnection);
				
				DimScreenService.instance = null;
			}catch (final Throwable t) {
				t.printStackTrace();
			}

		}catch (final Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e("==onHandleIntent", "=" + intent.getAction());
		
		if ("CLICK_SETTING".equals(intent.getAction())
				||"CLICK_LAYOUT_CLICKSETTING".equals(intent.getAction())) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			openMainActivity();
		}else if ("CLICK_CLOSE".equals(intent.getAction())) {
			closeApp(this);
		}
	}
	
}
