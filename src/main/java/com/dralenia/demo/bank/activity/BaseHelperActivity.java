package com.dralenia.demo.bank.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.actionbarsherlock.app.SherlockActivity;
import com.dralenia.demo.bank.DemoBankApplication;
import com.dralenia.demo.bank.R;
import com.dralenia.peig.lib.util.Preferences;
import com.dralenia.peig.lib2.Result;
import com.loopj.android.http.RequestParams;

import java.text.MessageFormat;

/**
 * Abstract class to handle some recurrent comunication operations with backend server
 */
public abstract class BaseHelperActivity extends SherlockActivity  {

	/**
	 * Request code that MainActivity passes to startActivityForResult for the payment screen and
	 * matches in onActivityResult. It must differ from any other request code a subclass uses.
	 */
	public static final int REQUEST_CODE_PAYMENT = 1000;
	
	/**
	 * DemoBankApplication instance to execute class functions
	 */
	protected DemoBankApplication app;
	
	/**
	 * ProgressDialog to indicate the connection process
	 */
	protected ProgressDialog progressDialog;
	
	/**
	 *  Backend server URL
	 */
	protected String backendServer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DemoBankApplication) getApplication();
		
		// Obtains the saved configuration from preferences if it exits
		String savedServerValue = Preferences.readStringFromSettings(this, "server");
		// A server chosen earlier in the menu replaces the default. With nothing saved,
		// backendServer stays null and getBackendServer falls back to the endpoint resource.
		if (savedServerValue != null) {	setBackendServer(savedServerValue); }
	}

	/**
	 * Obtains the DemoBankApplication instance
	 * @return a DemoBankApplication instance
	 */
	protected DemoBankApplication getApp() {
		return app;
	}

	/**
	* Obtains the backend server URL
	* @return the backend server URL
	*/
	protected String getBackendServer() {
		// Null means there is no override. The value is resolved on every call, so a newly chosen
		// server applies to the next request.
		return backendServer != null ? backendServer : getString(R.string.endpoint);
	}
	
	/**
	* Sets the backend server URL
	*/
	protected void setBackendServer(String s) {
		backendServer = s;
	}
	
	/**
	 * Shows a loading ProgressDialog 
	 */
	protected void showLoadingDialog() {
		// Each call replaces the field, so dismissLoadingDialog only reaches the latest dialog.
		// Each show must be paired with exactly one dismiss.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.wait_loading));
		// The dialog cannot be cancelled, so the screen stays blocked until a handler below
		// dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	/**
	 * Hides the current ProgressDialog 
	 */
	protected void dismissLoadingDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	/**
	 * Executes the common remote authentication operation
	 */
	protected void remoteAuthenticate() {
		showLoadingDialog();
		// The Handler binds to the looper of the calling thread, which is the UI thread here, so
		// the callbacks can update views.
		app.getPeigAPI().draleniaAuthentication(getBackendServer(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Dismiss first so the dialog closes on every outcome, including results that are
				// ignored below.
				dismissLoadingDialog();
				if(msg.getData() != null) {
					Result result = msg.getData().getParcelable("result");
					// Every result is forwarded, and the subclass checks isOK itself.
					onFinishRemoteAuthenticate(result);
				}
			}
		});
	}
	
	/**
	 * Executing the common remote content operation 
	 * @param resource path of the remote resource on the backend server
	 */
	protected void loadRemoteContent(final String resource) {
		showLoadingDialog();
		app.getPeigAPI().draleniaContent(getBackendServer(), resource, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dismissLoadingDialog();
				if(msg.getData() != null) {
					Result result = msg.getData().getParcelable("result");
					// Every result is forwarded, and the subclass decides how to handle errors,
					// logout and redirects.
					onFinishRemoteContent(result);
				}
			}
		});
	}
	
	/**
	 * Executes the linking of the aim to its corresponding iD to be used by the backend server
	 * @param remoteAim Aim obtained by a source different to the corresponding iD
	 */
	protected void iLinkRemote(final String remoteAim) {
		showLoadingDialog();
		// MessageFormat fills the pattern's placeholder with remoteAim. A single quote in the
		// pattern starts quoted text, so literal quotes must be doubled.
		String path = MessageFormat.format(getString(R.string.path_ilink), remoteAim);
		app.getPeigAPI().draleniaContent(getBackendServer(), path, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dismissLoadingDialog();
				if(msg.getData() != null) {
					Result result = msg.getData().getParcelable("result");
					onFinishILinkRemote(result);
				}
			}
		});
	}
	
	/**
	 * Executing the common remote content operation 
	 * @param resource path of the remote resource on the backend server
	 * @param params list of parameters to send by post
	 */
	protected void loadRemoteContent(final String resource, RequestParams params) {
		showLoadingDialog();
		// This POST variant reports to the same onFinishRemoteContent as the other overload, so
		// the callback cannot tell which one completed.
		app.getPeigAPI().draleniaFullOperationPost(getBackendServer(), resource, params, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dismissLoadingDialog();
				if(msg.getData() != null) {
					Result result = msg.getData().getParcelable("result");
					onFinishRemoteContent(result);
				}
			}
		});
	}
	
	// common abstract method to implement in different activities
	abstract void onFinishRemoteAuthenticate(Result result);

	// common method to implement in different activities
	void onFinishRemoteContent(Result result) {};
	
	// common method to implement in different activities
	void onFinishILinkRemote(Result result) {};
}
