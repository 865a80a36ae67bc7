/*
 * Robolectric tests that drive MainActivity against a local BankBackend, which is started on a
 * free port before each test and stopped after it; its address is written to the "server" setting.
 * Whether the peIG app is present is set by each test: installPeig registers a package under
 * PeigAPI.PEIG_PACKAGE with the shadow package manager before the activity starts. The helpers
 * open the options menu, fill the payment form and press dialog buttons. Backend answers arrive on
 * other threads, so each check that depends on them goes through waitFor, which idles the main
 * looper until its condition holds.
 */
package com.dralenia.demo.bank.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.SubMenu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.android.internal.view.menu.MenuBuilder;
import com.dralenia.demo.backend.BankBackend;
import com.dralenia.demo.bank.DemoBankApplication;
import com.dralenia.demo.bank.R;
import com.dralenia.peig.api.PeigAPI;
import com.dralenia.peig.lib.util.Preferences;

import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private BankBackend backend;
	private String server;

	@Before
	public void startBackend() throws Exception {
		// Port 0 lets the system choose a free port. start() returns the port that was actually
		// bound, so the URL is built from it and ends in "/" so that paths such as "account" can
		// be appended directly.
		backend = new BankBackend(0);
		server = "http://localhost:" + backend.start() + "/";
		// chosenServerIsUsedSavedAndRestoredAtNextStart checks that picking a server overwrites
		// this same key.
		Preferences.writeToSettings(app, "server", server);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	@Test
	public void startsWithTitleWebViewAndMenu() {
		MainActivity main = start();
		assertTrue(main.getApplication() instanceof DemoBankApplication);
		assertEquals(main.getString(R.string.title_section1), main.getSupportActionBar().getTitle().toString());
		assertTrue(main.findViewById(R.id.web_view_main) instanceof WebView);
		// Menu indexes checked here are the ones clickMenu uses elsewhere: 0 is Reload, 1 opens
		// the payment form and 2 holds the server submenu.
		Menu menu = optionsMenu(main);
		assertEquals(main.getString(R.string.Reload), menu.getItem(0).getTitle().toString());
		assertEquals(main.getString(R.string.title_section2), menu.getItem(1).getTitle().toString());
		assertEquals(main.getString(R.string.title_section3), menu.getItem(2).getTitle().toString());
		SubMenu servers = menu.getItem(2).getSubMenu();
		String[] names = main.getResources().getStringArray(R.array.server_names);
		// Submenu entries follow server_names in order, so entry 1 pairs with server_values[1] in
		// the server test.
		assertEquals(names.length, servers.size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], servers.getItem(i).getTitle().toString());
			assertNotNull(servers.getItem(i).getIcon());
		}
		assertNotNull(menu.getItem(0).getIcon());
		assertNotNull(menu.getItem(1).getIcon());
	}

	@Test
	public void reloadSignsInAfterLogoutAndShowsAccountPageBehindLoadingDialog() throws Exception {
		installPeig();
		MainActivity main = start();
		clickMenu(main, 0);
		// The dialog taken right after the click is expected to be the loading dialog. The later
		// check confirms it has been dismissed once the page has loaded.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// page(main) stays null until the WebView has received loadDataWithBaseURL.
		waitFor(() -> page(main) != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(server + "account", page(main).baseUrl);
		assertTrue(page(main).data.contains("Balance: 1000.00"));
	}

	@Test
	public void reloadWithBackendDownShowsNetworkError() throws Exception {
		MainActivity main = start();
		// The backend is stopped only after start, so the activity comes up normally and only the
		// reload request fails.
		backend.stop();
		clickMenu(main, 0);
		waitFor(() -> main.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void signInWithBackendDownShowsNetworkError() throws Exception {
		installPeig();
		MainActivity main = start();
		backend.stop();
		// Calls the sign-in directly instead of going through the menu.
		main.remoteAuthenticate();
		waitFor(() -> main.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void withoutPeigReloadOffersILinkThatLinksTheAim() throws Exception {
		// installPeig is not called, so the package lookup for the peIG app fails.
		MainActivity main = start();
		clickMenu(main, 0);
		waitFor(() -> dialogShows(main, R.string.allow_ilink));
		assertEquals(main.getString(R.string.peig_is_not_installed), ShadowToast.getTextOfLatestToast());
		// Declining first checks that the dialog closes. Reload is then clicked again to reach the
		// same dialog and accept it.
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		clickMenu(main, 0);
		waitFor(() -> dialogShows(main, R.string.allow_ilink));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> dialogShows(main, R.string.ilink_transfered));
		// After the transfer, another reload must load a page that contains the eid_ilink_endpoint
		// string.
		clickMenu(main, 0);
		waitFor(() -> page(main) != null);
		assertTrue(page(main).data.contains(main.getString(R.string.eid_ilink_endpoint)));
	}

	@Test
	public void paymentWithoutSessionIsSentAgainAfterSignInAndLowersTheBalance() throws Exception {
		installPeig();
		MainActivity main = start();
		// No sign-in happens before the payment. The expected balance, 950.00, is the 1000.00 seen
		// in the reload test less the 50 sent here.
		sendPayment(main, "50");
		assertEquals(main.getString(R.string.payment_authorized_ok), ShadowToast.getTextOfLatestToast());
		waitFor(() -> page(main) != null);
		assertTrue(page(main).data.contains("Balance: 950.00"));
	}

	@Test
	public void paymentWithEmptyAmountIsRefused() throws Exception {
		installPeig();
		MainActivity main = start();
		sendPayment(main, "");
		assertEquals(main.getString(R.string.payment_authorized_ko), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chosenServerIsUsedSavedAndRestoredAtNextStart() throws Exception {
		installPeig();
		MainActivity main = start();
		// Picks entry 1 of the server submenu (item 2).
		clickMenu(main, 2, 1);
		String second = main.getResources().getStringArray(R.array.server_values)[1];
		assertEquals(second, Preferences.readStringFromSettings(app, "server"));
		// The second backend listens on the port parsed from that server value and must run before
		// the reload. Stopping it in finally frees the port even when an assertion fails.
		BankBackend secondBackend = new BankBackend(new URL(second).getPort());
		secondBackend.start();
		try {
			clickMenu(main, 0);
			waitFor(() -> page(main) != null);
			assertEquals(second + "account", page(main).baseUrl);
			// A fresh activity instance, so the second server must come from the saved setting
			// rather than from state held by main.
			MainActivity next = start();
			clickMenu(next, 0);
			waitFor(() -> page(next) != null);
			assertEquals(second + "account", page(next).baseUrl);
		} finally {
			secondBackend.stop();
		}
	}

	private MainActivity start() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Confirms that the manifest's launcher activity is MainActivity before building it.
		// setup() takes the activity through create, start, resume and visible.
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	private void installPeig() {
		PackageInfo peig = new PackageInfo();
		peig.packageName = PeigAPI.PEIG_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(peig);
	}

	private static Menu optionsMenu(MainActivity main) {
		// A new Menu is filled through onCreateOptionsMenu on each call, so every click acts on
		// freshly created items.
		Menu menu = new PopupMenu(main, main.findViewById(R.id.web_view_main)).getMenu();
		main.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Clicks an item of the options menu, or an item of that item's submenu */
	private static void clickMenu(MainActivity main, int item, int... subItem) {
		Menu menu = optionsMenu(main);
		// Only the first extra index is used; with none, item is clicked in the top-level menu.
		if (subItem.length > 0) {
			menu = menu.getItem(item).getSubMenu();
			item = subItem[0];
		}
		((MenuBuilder) menu).performItemAction(menu.getItem(item), 0);
	}

	/** Fills and sends the payment form opened from the menu, and hands its result back to main */
	private void sendPayment(MainActivity main, String amount) throws Exception {
		clickMenu(main, 1);
		// The intent that MainActivity started for a result. It builds PaymentActivity and is
		// later handed back to receiveResult so the result matches that request.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
		assertEquals(main.getString(R.string.title_section2), payment.getSupportActionBar().getTitle().toString());
		((EditText) payment.findViewById(R.id.et_to_account)).setText("987654321");
		((EditText) payment.findViewById(R.id.et_amount)).setText(amount);
		((EditText) payment.findViewById(R.id.et_comment)).setText("rent");
		payment.findViewById(R.id.btn_send_payment).performClick();
		// The result code is read only once the payment activity is finishing, which happens after
		// the backend has answered.
		waitFor(payment::isFinishing);
		// Delivers the payment's result code, with no data, to main's onActivityResult.
		shadowOf(main).receiveResult(intent, shadowOf(payment).getResultCode(), null);
	}

	private static ShadowWebView.LoadDataWithBaseURL page(MainActivity main) {
		// Returns the most recent loadDataWithBaseURL call, or null if none has happened yet.
		return shadowOf((WebView) main.findViewById(R.id.web_view_main)).getLastLoadDataWithBaseURL();
	}

	private static boolean dialogShows(MainActivity main, int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into "null", so the comparison fails instead of
		// throwing.
		return dialog != null && dialog.isShowing()
				&& main.getString(message).equals(String.valueOf(shadowOf(dialog).getMessage()));
	}

	private static void clickDialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Runs the main-thread work posted by the click before the caller checks dialogs or
		// toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done, as the backend's answers arrive on other threads */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms, roughly five seconds plus idle time. The condition is tested
		// before each sleep, so a condition that already holds costs no wait.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A condition still false after the last round fails the test here.
		assertTrue(done.getAsBoolean());
	}
}
