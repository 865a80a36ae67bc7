/*
 * Stand-in for the peIG client library (the maker's library, not served): only what the app calls.
 */
package com.dralenia.peig.api;

/**
 * Events that PeigAPI reports to its ApiCallbackInterface
 */
public enum ApiCallbackEnum {
	PEIG_NOT_INSTALLED
}
