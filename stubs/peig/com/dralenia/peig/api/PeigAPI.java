/*
 * Stand-in for the peIG client library (the maker's library, not served): only what the app calls.
 * Requests are real HTTP through loopj; draleniaAuthentication is a plain stand-in for the peIG sign-in,
 * a POST to the backend's path_authenticate.
 */
package com.dralenia.peig.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dralenia.peig.lib.R;
import com.dralenia.peig.lib2.Result;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

/**
 * Calls to the backend server; each call ends in one Message to the given Handler
 */
public class PeigAPI {

	/** Package of the peIG app that signs the user in */
	public static final String PEIG_PACKAGE = "com.dralenia.peig";

	private static final String NO_PEIG_REDIRECT = "noPeig";

	private final Context context;
	private final AsyncHttpClient client = new AsyncHttpClient();
	private ApiCallbackInterface callback;

	public PeigAPI(Context context) {
		this.context = context;
		// The backend's session cookie goes with later requests
		client.setCookieStore(new PersistentCookieStore(context));
	}

	public void setCallback(ApiCallbackInterface callback) {
		this.callback = callback;
	}

	public void draleniaAuthentication(String server, Handler handler) {
		if (!isPeigInstalled()) {
			notifyCallback(ApiCallbackEnum.PEIG_NOT_INSTALLED);
			send(handler, new Result(false, false, false, null, null));
			return;
		}
		client.post(server + context.getString(R.string.path_authenticate), new ResultHandler(handler));
	}

	public void draleniaContent(String server, String resource, Handler handler) {
		client.get(server + resource, new ResultHandler(handler));
	}

	public void draleniaFullOperationPost(String server, String resource, RequestParams params, Handler handler) {
		client.post(server + resource, params, new ResultHandler(handler));
	}

	private boolean isPeigInstalled() {
		try {
			context.getPackageManager().getPackageInfo(PEIG_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void notifyCallback(ApiCallbackEnum value) {
		if (callback != null) {
			callback.onActionFinished(value);
		}
	}

	private static void send(Handler handler, Result result) {
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putParcelable("result", result);
		msg.setData(data);
		msg.sendToTarget();
	}

	/**
	 * Makes the Result of an HTTP answer
	 */
	private class ResultHandler extends AsyncHttpResponseHandler {

		private final Handler handler;

		ResultHandler(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] body) {
			String redirect = null;
			for (Header header : headers) {
				if (header.getName().equalsIgnoreCase("Redirect")) {
					redirect = header.getValue();
				}
			}
			send(handler, new Result(true, false, false, redirect, text(body)));
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
			if (statusCode == 0) {
				send(handler, new Result(false, true, false, null, null));
			} else if (statusCode == 401 && isPeigInstalled()) {
				send(handler, new Result(false, false, true, null, text(body)));
			} else if (statusCode == 401) {
				notifyCallback(ApiCallbackEnum.PEIG_NOT_INSTALLED);
				send(handler, new Result(false, false, false, NO_PEIG_REDIRECT, text(body)));
			} else {
				send(handler, new Result(false, false, false, null, text(body)));
			}
		}

		private String text(byte[] body) {
			return body == null ? null : new String(body, StandardCharsets.UTF_8);
		}
	}
}
