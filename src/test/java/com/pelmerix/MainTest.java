package com.pelmerix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * What Main does, as a user runs it. LikeBotTask sleeps for real, so a run takes about a minute; the
 * test plays the page by handing HTML with a Like button to Main's JavaScript interface.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	static final String PAGE = "<html><body><p>A post</p><button>Like</button></body></html>";

	MyApplication app;
	ActivityController<Main> controller;
	Main main;
	boolean pageAsked;
	boolean likeClicked;
	long longestIdle;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// The app is in the foreground, as while the user watches it.
		final RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	@After
	public void tearDown() throws Exception {
		final LikeBotTask task = app.getAppState();
		if (task != null) {
			task.stop(true);
			play(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		}
		ScreenReceiver.screenOn = true;
		PhoneUnlockedReceiver.unlocked = true;
	}

	void launch() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	void type(int id, String text) {
		((TextView) main.findViewById(id)).setText(text);
	}

	void tap(int id) {
		main.findViewById(id).performClick();
	}

	/** Types the URLs and a delay of one second, and taps "Start bot". */
	void startRun(String urls) {
		type(R.id.editTextUrls, urls);
		type(R.id.editTextDelay, "1");
		tap(R.id.buttonStart);
	}

	String log() {
		return BotUtils.getLogText(app);
	}

	String lastLoadedUrl() {
		return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/** Runs the main looper and answers the page's part until done, for two minutes at most. */
	void play(BooleanSupplier done) throws Exception {
		final long end = System.currentTimeMillis() + 120000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			final long before = System.currentTimeMillis();
			shadowOf(getMainLooper()).idle();
			longestIdle = Math.max(longestIdle, System.currentTimeMillis() - before);
			if (main != null) {
				final WebView webView = main.findViewById(R.id.webView);
				final String js = shadowOf(webView).getLastEvaluatedJavascript();
				if (js != null && js.contains("HTMLOUT.processHTML(")) {
					pageAsked = true;
					((Main.HtmlInterface) shadowOf(webView).getJavascriptInterface("HTMLOUT")).processHTML(PAGE);
				} else if (js != null && js.contains("'Like'")) {
					likeClicked = true;
				}
			}
			Thread.sleep(50);
		}
	}

	static String action(PendingIntent pendingIntent) {
		return shadowOf(pendingIntent).getSavedIntent().getAction();
	}

	/** Starts DimScreenService as Android does with the intent that Main started it with. */
	static DimScreenService startDimService() {
		final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DimScreenService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(DimScreenService.class, started).create().startCommand(0, 1).get();
	}

	@Test
	public void startShowsTheScreenAndTheForegroundService() {
		BotUtils.appendLog(app, "An earlier run");
		launch();

		assertEquals("Start bot", text(R.id.buttonStart));
		assertEquals("Pause", text(R.id.buttonPause));
		assertEquals("0", text(R.id.textViewCounter));
		assertTrue(text(R.id.textViewStatus).contains("An earlier run"));
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(DimScreenService.serviceConnection));

		final DimScreenService service = startDimService();
		assertEquals(service, DimScreenService.instance);
		final Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("CLICK_LAYOUT_CLICKSETTING", action(notification.contentIntent));
		assertEquals("CLICK_SETTING", action(notification.actions[0].actionIntent));
		assertEquals("CLICK_CLOSE", action(notification.actions[1].actionIntent));
	}

	@Test
	public void likeRunLikesEachUrlAndEnds() throws Exception {
		launch();
		type(R.id.editTextDelay, "soon");
		tap(R.id.buttonStart);
		assertNull(app.getAppState());
		assertEquals("Please input the delay in seconds!", ShadowToast.getTextOfLatestToast());

		startRun("https://m.example/p/1\n\nhttps://m.example/p/2");
		assertEquals("Stop bot", text(R.id.buttonStart));
		assertEquals(1, BotUtils.getIntPref(app, PrefKeys.pauseCommentToKey, PrefKeys.pauseCommentToKey, 0));
		play(() -> text(R.id.buttonStart).equals("Start bot"));

		assertTrue(log().contains("Liked: https://m.example/p/1"));
		assertTrue(log().contains("Liked: https://m.example/p/2"));
		assertTrue(pageAsked);
		assertTrue(likeClicked);
		assertEquals("2", text(R.id.textViewCounter));
		assertEquals("", BotUtils.getStringPref(app, "URL_CACHE", "URL_CACHE", null));
		assertEquals("Stopped!", ShadowToast.getTextOfLatestToast());
		// The UI thread is never held for the second that the worker waits after each URL.
		assertTrue(longestIdle < 1000);
	}

	@Test
	public void aTaskWithTwoWorkersLikesEachUrlAndEnds() throws Exception {
		launch();
		final LikeBotTask task = new LikeBotTask();
		task.setContext(app);
		task.setHandler(new Handler());
		task.setMainActivity(main);
		task.setStatusView(main.findViewById(R.id.textViewStatus));
		task.setBufferView(main.findViewById(R.id.textViewBuffer));
		task.setCounterView(main.findViewById(R.id.textViewCounter));
		task.setUrlSet(new LinkedHashSet<String>(Arrays.asList("https://m.example/p/1", "https://m.example/p/2")));
		task.setThreadCount(2);
		app.setAppState(task);
		task.execute();
		play(() -> task.getStatus() == AsyncTask.Status.FINISHED);

		assertTrue(log().contains("Liked: https://m.example/p/1"));
		assertTrue(log().contains("Liked: https://m.example/p/2"));
		assertEquals("Stopped!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pauseHoldsTheRunAndStartStopsIt() throws Exception {
		launch();
		startRun("https://m.example/p/1\nhttps://m.example/p/2");
		play(() -> "https://m.example/p/1".equals(lastLoadedUrl()));

		tap(R.id.buttonPause);
		assertEquals("Resume", text(R.id.buttonPause));
		// The like in hand is finished, then the worker holds.
		play(() -> log().contains("Liked: https://m.example/p/1"));
		final long holdUntil = System.currentTimeMillis() + 8000;
		play(() -> System.currentTimeMillis() > holdUntil);
		assertEquals("https://m.example/p/1", lastLoadedUrl());

		tap(R.id.buttonPause);
		assertEquals("Pause", text(R.id.buttonPause));
		play(() -> "https://m.example/p/2".equals(lastLoadedUrl()));

		tap(R.id.buttonStart);
		assertTrue(main.stopFlag);
		assertThrows(Exception.class, () -> main.checkState());
		play(() -> text(R.id.buttonStart).equals("Start bot"));
		assertFalse(log().contains("Liked: https://m.example/p/2"));
	}

	@Test
	public void aRunCutShortResumesFromItsCache() throws Exception {
		launch();
		startRun("https://m.example/p/1\nhttps://m.example/p/2\nhttps://m.example/p/3");
		play(() -> "1".equals(text(R.id.textViewCounter)));

		// Main goes away mid-run: the task stops hard and leaves its state behind.
		final LikeBotTask first = app.getAppState();
		controller.pause().stop().destroy();
		play(() -> first.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(BotUtils.getBooleanPref(app, "IS_RUNNUNG", "IS_RUNNUNG", false));
		assertEquals("https://m.example/p/2\nhttps://m.example/p/3\n",
				BotUtils.getStringPref(app, "URL_CACHE", "URL_CACHE", null));

		launch();
		startRun("");
		play(() -> "2".equals(text(R.id.textViewCounter)));
		assertTrue(log().contains("Liked: https://m.example/p/2"));
	}

	@Test
	public void screenOffPausesAndUserPresentResumes() throws Exception {
		launch();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(getMainLooper()).idle();
		assertFalse(ScreenReceiver.screenOn);
		assertFalse(PhoneUnlockedReceiver.unlocked);

		startRun("https://m.example/p/1");
		play(() -> log().contains("Auto pause liking because screen off..."));

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		play(() -> log().contains("Auto resume liking because screen on..."));
		play(() -> "https://m.example/p/1".equals(lastLoadedUrl()));
	}

	@Test
	public void stopWhileTheConnectionIsLostEndsTheWorkerCleanly() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch();
		final Set<Thread> earlier = Thread.getAllStackTraces().keySet();
		startRun("https://m.example/p/1");
		play(() -> log().contains("Pause due to lost internet connection..."));
		Thread worker = null;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!earlier.contains(thread) && thread.getClass().getName().endsWith("$LikeWorkerThread")) {
				worker = thread;
			}
		}
		final Throwable[] crash = new Throwable[1];
		worker.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);

		tap(R.id.buttonStart);
		// The run may end before the worker wakes: onPostExecute then has cleared the queue.
		app.getAppState().pendingUrls = null;
		worker.join(20000);
		assertFalse(worker.isAlive());
		assertNull(crash[0]);
		assertFalse(log().contains("Liked: https://m.example/p/1"));
	}

	static String hhmm(Calendar now, int minutes) {
		final Calendar c = (Calendar) now.clone();
		c.add(Calendar.MINUTE, minutes);
		return new SimpleDateFormat("HH:mm").format(c.getTime());
	}

	boolean sleepsFor(String from, String to) {
		BotUtils.putStringPref(app, PrefKeys.sleepFromKey, PrefKeys.sleepFromKey, from);
		BotUtils.putStringPref(app, PrefKeys.sleepToKey, PrefKeys.sleepToKey, to);
		return BotUtils.isInSleepTime(app);
	}

	@Test
	public void sleepWindowHoldsWithinADayAndAcrossMidnight() {
		final Calendar now = Calendar.getInstance();
		assertTrue(sleepsFor(hhmm(now, -60), hhmm(now, 60)));
		assertFalse(sleepsFor(hhmm(now, 60), hhmm(now, 120)));
		// A window whose start is later than its end runs over midnight.
		assertTrue(sleepsFor(hhmm(now, -60), hhmm(now, -120)));
		assertTrue(sleepsFor(hhmm(now, 120), hhmm(now, 60)));
		assertFalse(sleepsFor(hhmm(now, 60), hhmm(now, -60)));
		assertFalse(sleepsFor(PrefKeys.noFlag, hhmm(now, 60)));
	}

	@Test
	public void logPutsTheNewestFirstAndTrimsALongLog() {
		BotUtils.appendLog(app, "first");
		BotUtils.appendLog(app, "second");
		assertTrue(log().matches("(?s).* - second\n.* - first\n"));

		final StringBuilder longLog = new StringBuilder();
		while (longLog.length() <= 100000) {
			longLog.append("old line\n");
		}
		BotUtils.putStringPref(app, PrefKeys.logKey, PrefKeys.logKey, longLog.toString());
		BotUtils.appendLog(app, "newest");
		assertTrue(log().length() < 50100);
		assertTrue(log().matches("(?s)[^\n]* - newest\nold line\n.*"));
	}

	@Test
	public void notificationCloseStopsTheServiceAndEndsTheApp() throws Exception {
		launch();
		final DimScreenService service = startDimService();
		final Notification notification = shadowOf(service).getLastForegroundNotification();

		// Settings does nothing on Android 10 and up.
		Robolectric.buildIntentService(NotificationIntentService.class,
				shadowOf(notification.actions[0].actionIntent).getSavedIntent()).handleIntent();
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		final ExitBlocker exit = ExitBlocker.install();
		try {
			Robolectric.buildIntentService(NotificationIntentService.class,
					shadowOf(notification.actions[1].actionIntent).getSavedIntent()).handleIntent();
			play(() -> exit.exited);
		} finally {
			ExitBlocker.uninstall();
		}
		assertEquals(DimScreenService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(DimScreenService.serviceConnection));
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void stopDimServiceClearsTheNotification() {
		launch();
		final DimScreenService service = startDimService();
		NotificationIntentService.stopDimService(app);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(DimScreenService.instance);
		assertEquals(DimScreenService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
