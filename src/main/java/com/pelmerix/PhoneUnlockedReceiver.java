package com.pelmerix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tracks the lock for LikeBotTask: the phone counts as locked from screen off until the user is
 * present again.
 */
public class PhoneUnlockedReceiver extends BroadcastReceiver {

	public static volatile boolean unlocked = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			unlocked = false;
		} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			unlocked = true;
		}
	}
}
