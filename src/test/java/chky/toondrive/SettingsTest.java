/*
 * Covers the settings tab, the donation flow against the billing double, and how the ad areas
 * respond. Tests move through main's tabs and press dialog buttons. They then read the current
 * account's options, the saved account file, the catalogue in dbHelper and the expiration date.
 */
package chky.toondrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import chky.toondrive.data.AccountObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Settings, the donation and the ad banner. */
public class SettingsTest extends AppTestBase {

	@Test
	public void aToggleIsSavedWithTheAccountAndResetReloadsTheCatalogue() throws Exception {
		startMain();
		// The first tab loads the catalogue, and needUpdate turns false once the load is done.
		ActivityController<FirstViewActivity> first = tab(main, 0, FirstViewActivity.class);
		waitFor(() -> !app.needUpdate);
		ActivityController<SettingViewActivity> settingsTab = tab(main, 4, SettingViewActivity.class);
		SettingViewActivity settings = settingsTab.get();
		assertEquals("ToonDrive 1.0", ((TextView) settings.findViewById(R.id.stv_title)).getText().toString());
		assertEquals("현재 계정 : 기본 계정", ((TextView) settings.findViewById(R.id.stv_text_account)).getText().toString());

		AccountObject other = new AccountObject("");	// another account chosen on the account screen
		other.title = "둘째";
		app._accountList.add(other);
		app.selectedAccountNo = 1;
		// Pausing and resuming makes the tab read the selected account again, so the toggle then
		// changes only account 1.
		settingsTab.pause().resume();
		assertEquals("현재 계정 : 둘째", ((TextView) settings.findViewById(R.id.stv_text_account)).getText().toString());
		settings.findViewById(R.id.stv_btn_addontop).performClick();
		assertTrue(other.option_addOnTop);
		assertFalse(app._accountList.get(0).option_addOnTop);
		app.selectedAccountNo = 0;
		settingsTab.pause().resume();

		View thumb = settings.findViewById(R.id.stv_btn_thumb);
		assertEquals(R.drawable.btn_setting_on, shadowOf(thumb.getBackground()).getCreatedFromResId());
		thumb.performClick();
		assertFalse(app.getCurrentAccountObject().option_useThumbImg);
		assertEquals(R.drawable.btn_setting_off, shadowOf(thumb.getBackground()).getCreatedFromResId());
		// The first line of the saved file is the leading 0, so the account line is at index 1.
		main.saveAccountAndQuit(false);
		String[] saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "accountData.txt").toPath()), StandardCharsets.UTF_8).split("\n");
		assertFalse(new AccountObject(saved[1]).option_useThumbImg);

		// Confirming the reset empties the catalogue, clears last_dbUpdate and switches back to
		// tab 0.
		settings.findViewById(R.id.stv_cell_resetdb).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(app.dbHelper.getToonDataByCode(101));
		assertEquals(0, app.last_dbUpdate);
		assertEquals(0, main.getTabHost().getCurrentTab());
		first.pause().resume();	// the first tab shows again and reloads
		waitFor(() -> !app.needUpdate);
		assertEquals("하늘 정원", app.dbHelper.getTitle(101));
	}

	@Test
	public void unpaidDonationLeavesTheBanner() {
		FirstViewActivity first = loadCatalogue();
		waitFor(() -> first.findViewById(R.id.fv_adMobLayout).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, first.findViewById(R.id.fv_adLayout).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.fv_caulyLayout).getVisibility());	// no Cauly ad: AdMob's area

		SettingViewActivity settings = openTab(4, SettingViewActivity.class);
		settings.findViewById(R.id.stv_cell_donation).performClick();
		// The billing double supplies no pending intent, so confirming shows an error toast,
		// starts nothing and leaves the label without a date.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("PendingIntent is null!", toast());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertEquals(0.0, app.getCurrentExpirationDate(), 0);
		assertEquals("ToonDrive 후원", ((TextView) settings.findViewById(R.id.stv_label_donation)).getText().toString());

		// Syncing with an ID and password asks the server, which reports the donation as expired.
		SelectAccountActivity accounts = start(SelectAccountActivity.class);
		((EditText) accounts.findViewById(R.id.sav_editText_ancID)).setText("reader1");
		((EditText) accounts.findViewById(R.id.sav_editText_ancPass)).setText("pass1");
		accounts.findViewById(R.id.btn_syncdonation).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "후원기간이 만료되었습니다.".equals(toast()));
		assertEquals(0.0, app.getCurrentExpirationDate(), 0);
	}

	@Test
	public void aConsumedPurchaseAddsAYearAndHidesTheBanner() throws Exception {
		// The purchase carries the app's developer payload and is added before start-up, so
		// loading consumes it.
		JSONObject purchase = new JSONObject().put("developerPayload", MyApp._developerPayload).put("purchaseToken", "token-1");
		billing.addPurchase("token-1", purchase.toString());
		long now = System.currentTimeMillis() / 1000;
		FirstViewActivity first = loadCatalogue();
		double expiry = app.getCurrentExpirationDate();
		// One 365-day year is 31536000 seconds, and up to a minute is allowed for the time the
		// load takes.
		assertTrue(expiry >= now + 31536000L && expiry < now + 31536000L + 60);

		SettingViewActivity settings = openTab(4, SettingViewActivity.class);
		Date date = new Date((long) expiry * 1000);
		// The label shows the expiry as year/month/day in the default time zone, read with the
		// Date getters.
		assertEquals(String.format("ToonDrive 후원 (%04d/%02d/%02d 만료)", date.getYear() + 1900, date.getMonth() + 1, date.getDate()),
				((TextView) settings.findViewById(R.id.stv_label_donation)).getText().toString());
		first.onResume();
		assertEquals(View.GONE, first.findViewById(R.id.fv_caulyLayout).getVisibility());
		FirstViewActivity next = openTab(0, FirstViewActivity.class);
		assertEquals(View.GONE, next.findViewById(R.id.fv_adLayout).getVisibility());
		// Consuming the token again returns 8, the billing API's item-not-owned response.
		assertEquals(8, billing.consumePurchase(3, app.getPackageName(), "token-1"));	// used up
	}
}
