/*
 * Stand-in for the peIG client library (the maker's library, not served): only what the app calls.
 */
package com.dralenia.peig.api;

/**
 * Receives the events of PeigAPI
 */
public interface ApiCallbackInterface {
	void onActionFinished(ApiCallbackEnum value);
}
