/*
 * Edits up to 30 tweet messages and three comment-deletion and posting switches, saving them to
 * preferences that onCreate reads back. Messages are stored under rulesKey as a JSON array of
 * objects, each holding one text under ruleMsgKey; row n of the layout is found by building the
 * resource names "linearLayoutRule"+n and "editTextMessage"+n. addRule reveals rows in order, and
 * saveRules writes only visible, non-blank rows. Each previewN button sends its row's text to
 * showSpintaxPreview, which samples variations and opens PreviewMessageActivity with them.
 * Non-premium users get a banner whose second opening ends the process.
 */
package com.pelmerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageMessagesActivity extends Activity {

	/**
	 * Number of rows revealed so far; set from the stored array length in onCreate and advanced by
	 * addRule, so the next row shown is ruleCount+1.
	 */
	int ruleCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must exist before any findViewById below, including the row lookups by
		// generated id.
		setContentView(R.layout.manage_messages);

		final String json = BotUtils.getStringPref(
				this, PrefKeys.rulesKey,  PrefKeys.rulesKey, null);
		
		initAdPlaceholder(findViewById(R.id.fl_adplaceholder));
		
		((CheckBox)findViewById(R.id.checkBoxDeleteOneOldComment)).setChecked(BotUtils.getBooleanPref(this
				, PrefKeys.deleteOneOldKey, PrefKeys.deleteOneOldKey, false));
		
		((CheckBox)findViewById(R.id.checkBoxDeleteOneMoreOldComment)).setChecked(BotUtils.getBooleanPref(this
				, PrefKeys.deleteOneMoreOldKey, PrefKeys.deleteOneMoreOldKey, false));

		((CheckBox)findViewById(R.id.checkBoxAddCommentIfNoComment)).setChecked(BotUtils.getBooleanPref(this
				, PrefKeys.postCommentIfNoKey, PrefKeys.postCommentIfNoKey, true));

		if (!Main.isPremium(this)) {
			loadBanner();
		}
		
		// With nothing saved, no rows are made visible and ruleCount stays 0, so the first addRule
		// reveals row 1.
		if (json != null) {
			try {
				JSONArray as = new JSONArray(json);

				final Resources res = getResources();
				
				ruleCount = as.length();
				for (int i = 0; i < as.length(); ++i) {
					final JSONObject jo = as.getJSONObject(i);

					// Array index i maps to layout row i+1, so a saved array of 3 objects fills
					// rows 1 to 3 and ruleCount becomes 3.
					final int n = i + 1;
					findViewById(res.getIdentifier("linearLayoutRule" + n, "id", getPackageName()))
					.setVisibility(View.VISIBLE);

					final EditText et = findViewById(res.getIdentifier("editTextMessage" + n, "id", getPackageName()));
					et.setText(jo.optString(PrefKeys.ruleMsgKey, null));
				}

			} catch (final Throwable t) {
				t.printStackTrace();
			}
		}
	}

	AdView adView;
	public boolean adActive = false;
	/**
	 * Shows the banner, requests an ad and installs a listener that hides the banner on failure
	 * and counts openings; the listener is attached after loadAd is called.
	 */
	public void loadBanner() { 
		if (Main.isPremium(this)) {
			findViewById(R.id.adView).setVisibility(View.GONE);
			return;
		}

		adView = findViewById(R.id.adView);
		findViewById(R.id.adView).setVisibility(View.VISIBLE);
		Log.e("loadingads", "loadBanner");

		String adTracking = "tweetbot_banner";

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// Marks the banner as live so destroyBanner knows there is an AdView to release.
		adActive = true;
		adView.setAdListener(new AdListener() {

			public void onAdLoaded() {
				Log.e("admm", "onAdLoaded");

			}

			public void onAdFailedToLoad(LoadAdError errorCode) {
				findViewById(R.id.adView).setVisibility(View.GONE);
				Log.e("admm", "onAdFailedToLoad");
			}

			// Each opening schedules, one second later, hiding the banner and a background request
			// carrying the URL-encoded country code, Android ID, package name and tracking tag.
			public void onAdOpened() {
				Log.e("admm", "onAdOpened");
				
				adOpenCount ++;
				
				final String tag = adTracking;
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						findViewById(R.id.adView).setVisibility(View.GONE);

						String u = String.format("https://adstats.example/mail/thongke/trkCk.php?country=%s&deviceId=%s&appName=%s&adsType=%s"
								, URLEncoder.encode(BotUtils.getCountryCode(ManageMessagesActivity.this))
								, URLEncoder.encode(BotUtils.getAndroidId(ManageMessagesActivity.this))
								, URLEncoder.encode(getPackageName())
								, URLEncoder.encode(tag));
						
						BotUtils.openUrlInBackground(u);
					}
				}, 1000);
				
				// The second and later openings in the same activity instance call exitApp, which
				// ends the whole process.
				if (adOpenCount > 1) {
					exitApp();
				}
			}

			public void onAdClosed() {
				Log.e("admm", "onAdClosed");
			}

			public void onAdClicked() {
				Log.e("admm", "onAdClicked");
			}
		});
	}
	/**
	 * Counts ad openings for this activity instance only; it starts at 0 on each creation.
	 */
	private int adOpenCount = 0;

	/**
	 * Guarded by adActive so repeated calls destroy the AdView at most once.
	 */
	private void destroyBanner() { 
		try
		{ 
			if (adActive == false) return;
			adActive = false;

			if (adView != null) { 
				adView.destroy(); 
			}

		}
		catch (Throwable e) { e.printStackTrace(); } 
	}

	@Override
	protected void onDestroy() {
		try {
			destroyBanner();
		}catch (Throwable e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}


	/**
	 * Shows a warning, then after 500 ms finishes the activity and calls System.exit(0), leaving
	 * the toast time to appear before the process dies.
	 */
	private void exitApp() { 
		Toast.makeText(ManageMessagesActivity.this, "Please don't click ads 2 times unless exit and reopen the app!", Toast.LENGTH_LONG).show();
		
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {


				finish();
				System.exit(0);
			}
		}, 500); 
	}
	
	
	public void closeActivity(final View v) {
		finish();
	}

	/**
	 * Saves the three checkboxes first, then collects messages; when every visible row is blank
	 * the switches are still saved but the stored rules are left unchanged.
	 */
	public void saveRules(final View v) {

		BotUtils.putBooleanPref(this, PrefKeys.deleteOneOldKey, PrefKeys.deleteOneOldKey,
				((CheckBox)findViewById(R.id.checkBoxDeleteOneOldComment)).isChecked());
		
		BotUtils.putBooleanPref(this, PrefKeys.deleteOneMoreOldKey, PrefKeys.deleteOneMoreOldKey,
				((CheckBox)findViewById(R.id.checkBoxDeleteOneMoreOldComment)).isChecked());
		
		BotUtils.putBooleanPref(this, PrefKeys.postCommentIfNoKey, PrefKeys.postCommentIfNoKey,
				((CheckBox)findViewById(R.id.checkBoxAddCommentIfNoComment)).isChecked());
		
		
		final JSONArray ja = new JSONArray();

		int count = 0;
		// Scans rows 1 to 30 and skips hidden or blank ones, so gaps are closed up: rows 1 to 3
		// visible with row 2 blank store an array of 2 objects, which onCreate later shows in rows
		// 1 and 2.
		for (int rule = 1; rule < 31; ++rule) {

			final View linearView = findViewById(getResources()
					.getIdentifier("linearLayoutRule" + rule, "id", getPackageName()));

			if (linearView.getVisibility() != View.VISIBLE) {
				continue;
			}

			// Text is trimmed, so a row holding only spaces counts as blank and is dropped.
			final String msg = ((EditText) findViewById(getResources()
					.getIdentifier("editTextMessage" + rule, "id", getPackageName())))
							.getText().toString().trim();

			if (msg == null || msg.isEmpty()) {
				continue;
			}
			
			count ++;

			try {
				final JSONObject o = new JSONObject();
				o.put(PrefKeys.ruleMsgKey, msg);
				ja.put(o);
			}catch (final Throwable t) {
				t.printStackTrace();
			}
		}

		if (count == 0) {
			Toast.makeText(this, "Error: Please set at least one message!", Toast.LENGTH_LONG).show();
			return;
		}

		
		BotUtils.putStringPref(this, PrefKeys.rulesKey, PrefKeys.rulesKey, ja.toString().trim());
		Toast.makeText(this, "Saved!", Toast.LENGTH_LONG).show();
		
		// Close the activity
		final Handler handler = new Handler();
		// Closes the screen 200 ms after the "Saved!" toast is shown.
		handler.postDelayed(new Runnable() {
			public void run() {
				ManageMessagesActivity.this.finish();
			}
		}, 200);

	}

	public void showHelp(final View v) {
		final TextView tv = new TextView(getApplicationContext());
		tv.setText("\n- Message: this is the tweet text will be tweeted, support Spintax, URL, hashtags e.g. {Hello|Hi|....}.\n"
				+ "- Message will be removed if it is empty.");
		tv.setTextSize(14);
		tv.setPadding(10, 10, 10, 10);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
				this);
		alertBuilder.setTitle("How you use messages");
		alertBuilder.setView(tv);
		alertBuilder.setPositiveButton(
				"Close",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						

					}
				});

		AlertDialog alert = alertBuilder.create();
		alert.show();

	}

	/**
	 * Pre-increments ruleCount and reveals that row; once it passes 30 only the limit toast is
	 * shown and no row appears.
	 */
	public void addRule(final View v) {
		
		if (++ruleCount > 30) {
			Toast.makeText(ManageMessagesActivity.this, "30 is the maximum, please let us know if you want more!", Toast.LENGTH_LONG).show();
			return;
		}
		
		findViewById(getResources()
				.getIdentifier("linearLayoutRule" + ruleCount, "id", getPackageName())).setVisibility(View.VISIBLE);		
	}

	/**
	 * Rejects blank input, explains when the text has neither "{" nor "|", otherwise samples
	 * BotUtils.spinText and opens the preview screen with up to 50 distinct results.
	 */
	public void showSpintaxPreview(String spintaxMsg) {

		if (spintaxMsg == null || spintaxMsg.trim().length() == 0) {
			Toast.makeText(this, "Please input a message!", Toast.LENGTH_LONG).show();
			return;
		}

		// if it is not a spintax message
		if (spintaxMsg.indexOf("{") < 0 && spintaxMsg.indexOf("|") < 0) {

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
					this);
			alertBuilder.setCancelable(true);
			alertBuilder.setMessage("Preview works for SpinTax message only, it seems it's not SpinTax message? Please update. Thanks!");
			alertBuilder.setPositiveButton(
					"Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

							

						}
					});


			AlertDialog alert = alertBuilder.create();
			alert.show();

			return;
		}

		// A set keeps only distinct spins, so its size is the number of variations found so far.
		final Set<String> txts = new HashSet<String> ();
		
		final List<Integer> spinCounts = new ArrayList<>();
		for (int i = 0; i < 1000; ++i) {
			final String s = BotUtils.spinText(spintaxMsg);
			Log.e("genMs", s);
			txts.add(s);

			// After every 30 spins the distinct count is recorded; two equal consecutive counts
			// mean 30 spins found nothing new, e.g. 4 after 30 spins and 4 after 60 stops the loop
			// at i = 59.
			if (i % 30 == 29) {
				spinCounts.add(txts.size());

				if (spinCounts.size() >= 2 && spinCounts.get(spinCounts.size() - 1).equals(spinCounts.get(spinCounts.size() - 2))) {
					break;
				}
			}
			
			if (txts.size() == 1000) {
				break;
			}
		}

		// The reported count is what the sampling found, at most 1000, not an exact total.
		Toast.makeText(this, txts.size() + " variations!", Toast.LENGTH_LONG).show();
		
		final Iterator<String> it = txts.iterator();
		int count = 0;
		String finalTxt = "";
		
		// Takes up to 50 entries in HashSet iteration order, each followed by its trimmed length
		// in parentheses, e.g. "Hi there (8)".
		while (it.hasNext() && count != 50) {
			final String t = it.next();
			finalTxt += t + " (" + t.trim().length() +")\n";
			count++;
		}
		
		Intent intent = new Intent(ManageMessagesActivity.this, PreviewMessageActivity.class);
		intent.putExtra("spintax", finalTxt);
		startActivity(intent);
	}
	
	/**
	 * Each previewN button handler reads only the message field of row N.
	 */
	public void preview1(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage1)).getText().toString());
	}

	public void preview2(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage2)).getText().toString());
	}

	public void preview3(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage3)).getText().toString());
	}

	public void preview4(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage4)).getText().toString());
	}

	public void preview5(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage5)).getText().toString());
	}

	public void preview6(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage6)).getText().toString());
	}

	public void preview7(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage7)).getText().toString());
	}

	public void preview8(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage8)).getText().toString());
	}

	public void preview9(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage9)).getText().toString());
	}

	public void preview10(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage10)).getText().toString());
	}

	public void preview11(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage11)).getText().toString());
	}

	public void preview12(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage12)).getText().toString());
	}

	public void preview13(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage13)).getText().toString());
	}

	public void preview14(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage14)).getText().toString());
	}

	public void preview15(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage15)).getText().toString());
	}

	public void preview16(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage16)).getText().toString());
	}

	public void preview17(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage17)).getText().toString());
	}

	public void preview18(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage18)).getText().toString());
	}

	public void preview19(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage19)).getText().toString());
	}

	public void preview20(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage20)).getText().toString());
	}

	public void preview21(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage21)).getText().toString());
	}

	public void preview22(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage22)).getText().toString());
	}

	public void preview23(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage23)).getText().toString());
	}

	public void preview24(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage24)).getText().toString());
	}

	public void preview25(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage25)).getText().toString());
	}

	public void preview26(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage26)).getText().toString());
	}

	public void preview27(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage27)).getText().toString());
	}

	public void preview28(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage28)).getText().toString());
	}

	public void preview29(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage29)).getText().toString());
	}
	
	public void preview30(final View v) {
		showSpintaxPreview(((EditText)findViewById(R.id.editTextMessage30)).getText().toString());
	}

	private void initAdPlaceholder(View view) {
	}

}
