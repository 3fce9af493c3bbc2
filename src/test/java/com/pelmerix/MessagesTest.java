package com.pelmerix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The messages screen, its spintax preview and its banner, opened from Main's "Messages". */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	MyApplication app;
	ManageMessagesActivity screen;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	void open() {
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.buttonMessages).performClick();
		final Intent intent = shadowOf(main).getNextStartedActivity();
		screen = Robolectric.buildActivity(ManageMessagesActivity.class, intent).setup().get();
	}

	View row(int n) {
		return screen.findViewById(screen.getResources().getIdentifier("linearLayoutRule" + n, "id", app.getPackageName()));
	}

	EditText message(int n) {
		return screen.findViewById(screen.getResources().getIdentifier("editTextMessage" + n, "id", app.getPackageName()));
	}

	/** Taps the shown view under root whose text is exactly text. */
	static void tap(View root, String text) {
		final ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (((TextView) view).getText().toString().equals(text)) {
				view.performClick();
				return;
			}
		}
		fail("Nothing shows " + text);
	}

	void tap(String text) {
		tap(screen.getWindow().getDecorView(), text);
	}

	@Test
	public void rulesSaveCompactedAndLoadIntoRows() {
		open();
		assertEquals(View.GONE, row(1).getVisibility());
		tap("Save");
		assertEquals("Error: Please set at least one message!", ShadowToast.getTextOfLatestToast());
		assertNull(BotUtils.getStringPref(app, PrefKeys.rulesKey, PrefKeys.rulesKey, null));

		tap("Add");
		tap("Add");
		tap("Add");
		assertEquals(View.VISIBLE, row(3).getVisibility());
		message(1).setText("Hi");
		message(2).setText("  ");
		message(3).setText("{Hello|Hey} you");
		((CheckBox) screen.findViewById(R.id.checkBoxDeleteOneOldComment)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.checkBoxAddCommentIfNoComment)).setChecked(false);
		tap("Save");
		assertEquals("[{\"RULE_MSG\":\"Hi\"},{\"RULE_MSG\":\"{Hello|Hey} you\"}]",
				BotUtils.getStringPref(app, PrefKeys.rulesKey, PrefKeys.rulesKey, null));
		assertTrue(BotUtils.getBooleanPref(app, PrefKeys.deleteOneOldKey, PrefKeys.deleteOneOldKey, false));
		assertFalse(BotUtils.getBooleanPref(app, PrefKeys.postCommentIfNoKey, PrefKeys.postCommentIfNoKey, true));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(screen.isFinishing());

		open();
		assertEquals("{Hello|Hey} you", message(2).getText().toString());
		assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxDeleteOneOldComment)).isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.checkBoxAddCommentIfNoComment)).isChecked());
		assertEquals(View.GONE, row(3).getVisibility());
		for (int n = 3; n <= 30; n++) {
			tap("Add");
			assertEquals(View.VISIBLE, row(n).getVisibility());
		}
		tap("Add");
		assertEquals("30 is the maximum, please let us know if you want more!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void previewShowsTheVariantsOfASpintaxMessage() {
		open();
		tap("Add");
		message(1).setText("{Hi|Hello} there");
		tap(row(1), "Preview");
		assertEquals("2 variations!", ShadowToast.getTextOfLatestToast());
		final Intent intent = shadowOf(screen).getNextStartedActivity();
		final PreviewMessageActivity preview = Robolectric.buildActivity(PreviewMessageActivity.class, intent).setup().get();
		final String shown = ((TextView) preview.findViewById(R.id.textViewPreviewMsgs)).getText().toString();
		assertTrue(shown.contains("Hi there (8)\n"));
		assertTrue(shown.contains("Hello there (11)\n"));

		message(1).setText(" ");
		tap(row(1), "Preview");
		assertEquals("Please input a message!", ShadowToast.getTextOfLatestToast());

		message(1).setText("Just hello");
		tap(row(1), "Preview");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void spinTextPicksOneChoiceOfEachGroup() {
		final Set<String> seen = new HashSet<String>();
		for (int i = 0; i < 1000; i++) {
			final String spun = BotUtils.spinText("{a|b} (c|d) [e~f] {x{1|2}|y}");
			assertTrue(spun, spun.matches("[ab] [cd] [ef] (x1|x2|y)"));
			seen.add(spun);
		}
		assertEquals(24, seen.size());
	}

	@Test
	public void bannerShowsUnlessPremiumAndASecondOpenEndsTheApp() {
		// A phone has an ANDROID_ID, which the report carries.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		open();
		final TextView adView = screen.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertEquals("Ad", adView.getText().toString());

		adView.performClick();
		adView.performClick();
		assertEquals("Please don't click ads 2 times unless exit and reopen the app!", ShadowToast.getTextOfLatestToast());
		final ExitBlocker exit = ExitBlocker.install();
		try {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		} catch (SecurityException expected) {
		} finally {
			ExitBlocker.uninstall();
		}
		assertTrue(exit.exited);
		assertEquals(View.VISIBLE, adView.getVisibility());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, adView.getVisibility());

		BotUtils.putBooleanPref(app, "IS_PREMIUM", "IS_PREMIUM", true);
		open();
		final TextView premiumAdView = screen.findViewById(R.id.adView);
		assertEquals(View.GONE, premiumAdView.getVisibility());
		assertEquals("", premiumAdView.getText().toString());
	}

	@Test
	public void openUrlInBackgroundSendsOneGet() throws Exception {
		try (MockWebServer server = new MockWebServer()) {
			server.enqueue(new MockResponse().setBody("ok"));
			BotUtils.openUrlInBackground(server.url("/trk?country=US").toString());
			final RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
			assertEquals("GET", request.getMethod());
			assertEquals("/trk?country=US", request.getPath());
		}
	}
}
