/*
 * Shows the variation list built by ManageMessagesActivity.showSpintaxPreview, passed in the
 * "spintax" extra.
 */
package com.pelmerix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class PreviewMessageActivity extends Activity {

	private String spintaxText = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preview);
		
		initAdPlaceholder(findViewById(R.id.fl_adplaceholder));
		
		// Without the extra this is null, and the text view is set to null.
		spintaxText = getIntent().getStringExtra("spintax");

		((TextView)findViewById(R.id.textViewPreviewMsgs)).setText(spintaxText);
	}

	public void closeActivity(final View v) {
		finish();
	}

	private void initAdPlaceholder(View view) {
	}
}
