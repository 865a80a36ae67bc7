/*
 * Collects a transfer (destination account, amount, comment) and posts it to the backend's payment
 * path together with a fixed source account number. If the server reports a logout, the activity
 * re-authenticates, and an OK login with a redirect sends the payment again. On success it
 * finishes with RESULT_OK, and on a non-network failure it finishes with RESULT_CANCELED, for
 * MainActivity to report. A network error only shows a toast and keeps the form open so the user
 * can retry.
 */
package com.dralenia.demo.bank.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.dralenia.demo.bank.R;
import com.dralenia.peig.lib2.Result;
import com.loopj.android.http.RequestParams;

/**
 * Payment Activity
 */
public class PaymentActivity extends BaseHelperActivity {

	private boolean mHasPermanentMenuKey;
	private ActionBar actionBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		mHasPermanentMenuKey  = ViewConfiguration.get(this).hasPermanentMenuKey();
		buildActionBar();
		
		findViewById(R.id.btn_send_payment).setOnClickListener(
				new View.OnClickListener() 
				{
					public void onClick(View v)
					{
						sendPayment();
					}
				});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void buildActionBar() {    	
    	actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		if (mHasPermanentMenuKey) {
	        actionBar.setDisplayShowHomeEnabled(false);
	        actionBar.setDisplayShowTitleEnabled(true);
	        actionBar.setDisplayUseLogoEnabled(false);  
		}
		else {
			actionBar.setDisplayShowHomeEnabled(true);
	        actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
    		actionBar.setHomeButtonEnabled(false);
    		actionBar.setIcon(null);
		}
		actionBar.setTitle(R.string.title_section2);
	}

	@Override
	void onFinishRemoteAuthenticate(Result result) {
		if(result.isOK()) {
			if(result.doRedirect()) {
				// The fields are read again at this point, so the retry sends whatever the form
				// holds now.
				sendPayment();
			}
		}
	}

	@Override
	void onFinishRemoteContent(Result result) {
		if(result.isOK()) {
			setResult(RESULT_OK);
			finish();
		} else if(result.isNetworkError()) {
			// Neither a result nor finish() is set here, so the user stays on the form.
			Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
		} else if(result.isLogout()) {
			remoteAuthenticate();
		} else {
			Toast.makeText(this, R.string.payment_authorized_ko, Toast.LENGTH_LONG).show();
			// MainActivity.onActivityResult turns this code into its own failure toast.
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Sends the Payment by loading the remote content
	 */
	private void sendPayment() {
		RequestParams params = new RequestParams();
		params.put("fromaccountnumber", "123456789");
		// Values are sent as typed; nothing here checks that the amount or account is filled in or
		// numeric.
		params.put("toaccountnumber", ((EditText)findViewById(R.id.et_to_account)).getText().toString());
		params.put("amount", ((EditText)findViewById(R.id.et_amount)).getText().toString());
		params.put("comment", ((EditText)findViewById(R.id.et_comment)).getText().toString());
		loadRemoteContent(getString(R.string.path_payment), params);
	}
	
}
