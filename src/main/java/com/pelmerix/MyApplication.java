/*
 * Holds one shared LikeBotTask on the application object for other components.
 */
package com.pelmerix;

import android.app.Application;

public class MyApplication extends Application {
	LikeBotTask appState;
	
	public LikeBotTask getAppState() {
		return appState;
	}

	public void setAppState(LikeBotTask appState) {
		this.appState = appState;
	}
}
