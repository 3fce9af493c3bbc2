/*
 * Launches the app's launcher activity under Robolectric and prints its view tree, then prints the
 * title and action labels of the foreground notification from the service that
 * MainTest.startDimService returns.
 */
package com.pelmerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as the launcher does and prints what Main shows and the
 * notification of its service. Its name keeps it out of the normal test run:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		// The launch intent names the activity the manifest marks as launcher, so this follows
		// that choice.
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Class<Activity> start = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
		// setup runs create, start and resume, so the layout exists before printing.
		final Activity activity = Robolectric.buildActivity(start, launch).setup().get();

		System.out.println("== " + start.getSimpleName());
		print(activity.findViewById(android.R.id.content), "");

		final Notification notification = shadowOf(MainTest.startDimService()).getLastForegroundNotification();
		System.out.println("== Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		for (Notification.Action action : notification.actions) {
			System.out.println("  [" + action.title + "]");
		}
	}

	private static void print(View view, String indent) {
		// Views without an id have View.NO_ID, which is -1, so only positive ids get their
		// resource name.
		final String name = view.getClass().getSimpleName()
				+ (view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "");
		if (view instanceof TextView) {
			final TextView tv = (TextView) view;
			// An empty TextView with a hint prints the hint in parentheses instead of its blank
			// text.
			final boolean empty = tv.getText().length() == 0 && tv.getHint() != null;
			System.out.println(indent + name + ": " + (empty ? "(" + tv.getHint() + ")" : tv.getText()));
		} else if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		} else {
			// This prints non-text views and ViewGroups with no children by name only.
			System.out.println(indent + name);
		}
	}
}
