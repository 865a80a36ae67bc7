/*
 * Shows the bank account page in a WebView and drives the app's main menu: reload the account,
 * start a payment, or pick a backend server. Each remote call goes through the base class, which
 * shows a progress dialog and passes the outcome back to one of the onFinish callbacks here. Those
 * callbacks decide the next step. A logout triggers re-authentication, and an OK authentication
 * with a redirect reloads the account. A "noPeig" redirect offers to link the iD. The payment
 * screen's result code is reported with a toast, and a success also refreshes the account.
 */
package com.dralenia.demo.bank.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.dralenia.demo.bank.R;
import com.dralenia.peig.api.ApiCallbackEnum;
import com.dralenia.peig.api.ApiCallbackInterface;
import com.dralenia.peig.lib.util.Preferences;
import com.dralenia.peig.lib2.Result;

/**
 * Main BANK Activity
 */
public class MainActivity extends BaseHelperActivity implements ApiCallbackInterface {

	protected final static String LOG_TAG = "MainActivity";
	
	private boolean mHasPermanentMenuKey;
	private WebView wv;
	private ActionBar actionBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		Log.d(LOG_TAG, "onCreate");
		// super.onCreate must run first: it sets app and restores any saved server, and app is
		// used below to register the callback.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must be read before buildActionBar, which branches on it.
		mHasPermanentMenuKey  = ViewConfiguration.get(this).hasPermanentMenuKey();
		buildActionBar();
		wv = (WebView) findViewById(R.id.web_view_main);
		wv.setWebViewClient(new WebViewClient());
		
		// Sets PeigAPILib callback
		app.getPeigAPI().setCallback(this);
		
	}
	
	@Override
	public void onResume() {
		Log.d(LOG_TAG, "onResume");
		super.onResume();
	}
	
	private void buildActionBar() {    	
    	actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// The only difference between the branches is how the home area is shown: devices with a
		// hardware menu key hide it, others show it without an icon and not clickable.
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
		actionBar.setTitle(R.string.title_section1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reload
        menu.add(R.string.Reload)
                .setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(
                                    MenuItem menuItem) {
                            	onReloadClicked();
                                // Returning false leaves the click unconsumed, unlike the server
                                // items below, which return true.
                                return false;
                            }
                        }).setIcon(R.drawable.ic_action_autorenew).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		// Payment
		menu.add(R.string.title_section2)
        		.setOnMenuItemClickListener(
        				new MenuItem.OnMenuItemClickListener() {
        					@Override
                            public boolean onMenuItemClick(
                            		MenuItem menuItem) {
                            	onPaymentClicked();
                                return false;
                            }
        				}
				).setIcon(R.drawable.ic_action_attach_money).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        // Server 
        SubMenu submenu = menu.addSubMenu(Menu.NONE, Menu.NONE, 1, R.string.title_section3).setIcon(R.drawable.ic_action_computer);
        // The two arrays are read in parallel, so the entry at index i of server_values is the URL
        // behind the label at index i of server_names.
        final TypedArray names = getResources().obtainTypedArray(R.array.server_names);
        final TypedArray values = getResources().obtainTypedArray(R.array.server_values);
        for (int i=0; i < names.length(); i++) {
            // The server value is copied into a final variable so the anonymous listener can
            // capture it after the arrays are recycled.
            final String value = values.getString(i);
        	submenu.add(names.getString(i))
	        		.setOnMenuItemClickListener(
		        				new MenuItem.OnMenuItemClickListener() {
		        					@Override
		                            public boolean onMenuItemClick(MenuItem menuItem) {
		                            	setBackendServer(value);
		                            	// The server is both applied to this activity now and
		                            	// saved under "server", so BaseHelperActivity.onCreate
		                            	// restores it the next time an activity is created.
		                            	Preferences.writeToSettings(getApplicationContext(), "server", value);
		                                return true;
		                            }
		        				}
					).setIcon(R.drawable.ic_action_computer);
        }
        names.recycle();
        values.recycle();
        
        return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Refresh account button click handle
	 */
	private void onReloadClicked() {
		refreshAccount();
	}
	
	/**
	 * Payment button click handle
	 */
	private void onPaymentClicked() {
		// Shows Payment Activity
		Intent myIntent = new Intent(this, PaymentActivity.class);
		// The outcome comes back through onActivityResult under REQUEST_CODE_PAYMENT.
		startActivityForResult(myIntent, REQUEST_CODE_PAYMENT);
	}
	
	/**
	 * Sets the Remote Account endpoint
	 */
	private void refreshAccount() {
		loadRemoteContent(getString(R.string.remote_account));
	}
	
	/**
	 * Sets the iLink Remote endpoint
	 */
	private void iLinkRemote() {
		// The endpoint string is passed as the aim, which the base class formats into path_ilink
		// before requesting it.
		iLinkRemote(getString(R.string.eid_ilink_endpoint));
	}
	
	/**
	 * Shows iLink Dialog
	 */
	private void showILinkDialog() {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(getString(R.string.allow_ilink));
			alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The link request is only sent after the user agrees; the negative button
					// just closes the dialog.
					iLinkRemote();
				} 
			}); 
			alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				} 
			});
			alertDialog.show();
	}
	
	/**
	 * Shows iLink Dialog
	 * @param id to show
	 */
	private void showILinkDialog(int id) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(getString(id));
			alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				} 
			}); 
			alertDialog.show();
	}
	
	@Override
	void onFinishRemoteAuthenticate(Result result) {
		if(result.isOK()) {
			// An OK result without a redirect needs no further action. Failures other than network
			// errors are dropped silently.
			if(result.doRedirect()) {
				// This closes the logout loop: onFinishRemoteContent re-authenticates on logout,
				// and a successful login reloads the account.
				refreshAccount();
			}
		} else if(result.isNetworkError()) {
			Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	void onFinishRemoteContent(Result result) {
		// An OK result with no redirect falls through to the final else branch, which shows the page.
		if(result.isNetworkError()) {
			Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
		} else if(result.isLogout()) {
			remoteAuthenticate();
		} else if(result.doRedirect()) {
			// Redirects other than "noPeig" are ignored and leave the current page unchanged.
			if(result.getRedirect().equals("noPeig")) {
				// peIG is not installed
				showILinkDialog();
			}
		} else {
			// The base URL for relative links is the current backend server plus remote_account.
			wv.loadDataWithBaseURL(getBackendServer()+getString(R.string.remote_account), result.getContent(), "text/html", "utf-8", null);
		}
	}
	
	@Override
	void onFinishILinkRemote(Result result) {
		// A failed link that is not a network error shows nothing.
		if(result.isOK()) {
			// show iLink correct dialog
			showILinkDialog(R.string.ilink_transfered);
		} else if(result.isNetworkError()) {
			Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Handles the result obtained by other activities in order to continue flow
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PAYMENT) {
			// PaymentActivity sets RESULT_OK only after the server accepts the payment.
			// RESULT_CANCELED also arrives when the user leaves that screen with Back, since that
			// is Android's default result.
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, R.string.payment_authorized_ok, Toast.LENGTH_LONG).show();
				refreshAccount();
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, R.string.payment_authorized_ko, Toast.LENGTH_LONG).show();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onActionFinished(ApiCallbackEnum value) {
		if (value == ApiCallbackEnum.PEIG_NOT_INSTALLED) {
			Toast.makeText(this, R.string.peig_is_not_installed, Toast.LENGTH_LONG).show();
		}
	}
	
}
