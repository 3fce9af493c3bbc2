package com.pelmerix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start screen. "Start bot" runs a LikeBotTask over the post URLs, which opens each post in
 * this screen's WebView and likes it; pressed during a run it stops the run.
 */
public class Main extends Activity {

	public static Main instance;

	// While set, checkState throws, so the like in hand is dropped.
	public volatile boolean stopFlag = false;
	// The HTML that the page last handed to the JavaScript interface.
	public volatile String pageHtml;

	private EditText urlsInput;
	private EditText delayInput;
	private EditText sleepFromInput;
	private EditText sleepToInput;
	private Button startButton;
	private Button pauseButton;
	private TextView counterView;
	private TextView bufferView;
	private TextView statusView;
	private WebView webView;

	private final ScreenReceiver screenReceiver = new ScreenReceiver();
	private final PhoneUnlockedReceiver phoneUnlockedReceiver = new PhoneUnlockedReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		setContentView(R.layout.main);

		urlsInput = findViewById(R.id.editTextUrls);
		delayInput = findViewById(R.id.editTextDelay);
		sleepFromInput = findViewById(R.id.editTextSleepFrom);
		sleepToInput = findViewById(R.id.editTextSleepTo);
		startButton = findViewById(R.id.buttonStart);
		pauseButton = findViewById(R.id.buttonPause);
		counterView = findViewById(R.id.textViewCounter);
		bufferView = findViewById(R.id.textViewBuffer);
		statusView = findViewById(R.id.textViewStatus);

		webView = findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.addJavascriptInterface(new HtmlInterface(), "HTMLOUT");

		final IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, screenFilter);

		final IntentFilter unlockFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		unlockFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(phoneUnlockedReceiver, unlockFilter);

		final Intent service = new Intent(getApplicationContext(), DimScreenService.class);
		startService(service);
		getApplicationContext().bindService(service, DimScreenService.serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		statusView.setText(BotUtils.getLogText(this));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(screenReceiver);
		unregisterReceiver(phoneUnlockedReceiver);

		// A hard stop keeps IS_RUNNUNG and URL_CACHE, so the next start resumes the run.
		final LikeBotTask task = getTask();
		if (task != null && task.isRunning()) {
			task.stopHard(true);
		}
		instance = null;
		super.onDestroy();
	}

	private LikeBotTask getTask() {
		return ((MyApplication) getApplication()).getAppState();
	}

	public static boolean isPremium(final Context c) {
		// Nothing in the app sets this flag.
		return BotUtils.getBooleanPref(c, "IS_PREMIUM", "IS_PREMIUM", false);
	}

	public void startBot(final View v) {
		LikeBotTask task = getTask();
		if (task != null && task.isRunning()) {
			stopFlag = true;
			task.stop(true);
			return;
		}

		final String delay = delayInput.getText().toString().trim();
		if (!BotUtils.isNumeric(delay)) {
			Toast.makeText(this, "Please input the delay in seconds!", Toast.LENGTH_LONG).show();
			return;
		}
		// LikeBotTask waits between pauseCommentFrom and pauseCommentTo seconds after each like.
		final int seconds = (int) Double.parseDouble(delay);
		BotUtils.putIntPref(this, PrefKeys.pauseCommentFromKey, PrefKeys.pauseCommentFromKey, seconds);
		BotUtils.putIntPref(this, PrefKeys.pauseCommentToKey, PrefKeys.pauseCommentToKey, seconds);
		BotUtils.putStringPref(this, PrefKeys.sleepFromKey, PrefKeys.sleepFromKey, timeOrNoFlag(sleepFromInput));
		BotUtils.putStringPref(this, PrefKeys.sleepToKey, PrefKeys.sleepToKey, timeOrNoFlag(sleepToInput));

		final Set<String> urls = new LinkedHashSet<String>();
		for (String line : urlsInput.getText().toString().split("\n")) {
			if (line.trim().length() > 0) {
				urls.add(line.trim());
			}
		}

		task = new LikeBotTask();
		task.setContext(getApplicationContext());
		task.setHandler(new Handler());
		task.setMainActivity(this);
		task.setStartButton(startButton);
		task.setStatusView(statusView);
		task.setBufferView(bufferView);
		task.setCounterView(counterView);
		task.setKeywordInput(urlsInput);
		task.setDelayInput(delayInput);
		task.setUrlSet(urls);

		urlsInput.setEnabled(false);
		delayInput.setEnabled(false);
		startButton.setText("Stop bot");
		((MyApplication) getApplication()).setAppState(task);
		task.execute();
	}

	private static String timeOrNoFlag(final EditText input) {
		final String time = input.getText().toString().trim();
		return time.isEmpty() ? PrefKeys.noFlag : time;
	}

	public void pauseBot(final View v) {
		final LikeBotTask task = getTask();
		if (task == null || !task.isRunning()) {
			return;
		}
		if (task.isPaused()) {
			resumeLiking();
		} else {
			task.setPaused(true);
			pauseButton.setText("Resume");
		}
	}

	public void resumeLiking() {
		final LikeBotTask task = getTask();
		if (task != null) {
			task.setPaused(false);
		}
		pauseButton.setText("Pause");
	}

	public void openMessages(final View v) {
		startActivity(new Intent(this, ManageMessagesActivity.class));
	}

	public void checkState() throws Exception {
		if (stopFlag) {
			throw new Exception("Stopped");
		}
	}

	// The WebView calls run on the UI thread, since LikeBotTask makes most of them from its worker.

	public void openUrl(final String url) {
		runOnUiThread(() -> webView.loadUrl(url));
	}

	public void requestPageHtml() {
		runOnUiThread(() -> webView.evaluateJavascript(
				"HTMLOUT.processHTML(document.documentElement.outerHTML);", null));
	}

	public void clickLike(final View v) {
		runOnUiThread(() -> webView.evaluateJavascript(
				"Array.prototype.some.call(document.querySelectorAll('*'), function(e) {"
						+ " if (e.children.length == 0 && e.textContent.trim() == 'Like') { e.click(); return true; } });",
				null));
	}

	public void reloadPage() {
		runOnUiThread(() -> webView.reload());
	}

	class HtmlInterface {
		@JavascriptInterface
		public void processHTML(final String html) {
			pageHtml = html;
		}
	}
}
