// Stand-in for Google Mobile Ads' AdView: no ad service is reached. It shows a plain banner with
// the word "Ad" once loadAd is called, and a tap on it acts as an opened ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private AdListener adListener;
	private boolean destroyed = false;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setOnClickListener(v -> {
			if (adListener != null && !destroyed) {
				adListener.onAdClicked();
				adListener.onAdOpened();
			}
		});
	}

	/**
	 * No ad size or unit id must be set first here, unlike the real AdView.
	 */
	public void loadAd(AdRequest adRequest) {
		setText("Ad");
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.YELLOW);
		// Posted, since callers set the listener after loadAd.
		post(() -> {
			if (adListener != null && !destroyed) {
				adListener.onAdLoaded();
			}
		});
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void destroy() {
		destroyed = true;
	}
}
