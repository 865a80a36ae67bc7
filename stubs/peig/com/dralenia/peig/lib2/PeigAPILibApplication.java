/*
 * Stand-in for the peIG client library (the maker's library, not served): only what the app calls.
 */
package com.dralenia.peig.lib2;

import android.app.Application;

import com.dralenia.peig.api.PeigAPI;

/**
 * Application that creates the one PeigAPI of the process
 */
public class PeigAPILibApplication extends Application {

	private PeigAPI peigAPI;

	@Override
	public void onCreate() {
		super.onCreate();
		peigAPI = new PeigAPI(this);
	}

	public PeigAPI getPeigAPI() {
		return peigAPI;
	}
}
