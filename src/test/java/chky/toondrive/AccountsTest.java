/*
 * Drives SelectAccountActivity through its views on the app started by AppTestBase. It covers
 * adding, editing, selecting and deleting accounts with each account's favourite string. It also
 * covers web login against StandInServer, upload and download of the list, and the e-mail backup
 * link that restores a list. The helpers type into an EditText, click and then run the main
 * looper, or tap an account row's modify button. Each test checks the toasts, dialogs and MyApp
 * fields that follow.
 */
package chky.toondrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Accounts, web login, list sync and the e-mail backup. */
public class AccountsTest extends AppTestBase {
	/**
	 * Set by openAccounts. Every helper below looks up views in whichever account screen was
	 * opened last.
	 */
	SelectAccountActivity accounts;

	private SelectAccountActivity openAccounts() {
		accounts = start(SelectAccountActivity.class);
		return accounts;
	}

	private void type(int id, String text) {
		((EditText) accounts.findViewById(id)).setText(text);
	}

	private void click(int id) {
		accounts.findViewById(id).performClick();
		idle();
	}

	private void edit(int account) {
		ListView list = (ListView) accounts.findViewById(R.id.sav_selectList);
		// getView with a null convertView builds a fresh row, and its modify button is clicked
		// directly, so the row need not be on screen.
		list.getAdapter().getView(account, null, list).findViewById(R.id.alr_btn_modify).performClick();
	}

	@Test
	public void addsEditsSelectsAndDeletesAccounts() throws Exception {
		loadCatalogue();
		app.setFavoriteFromString("101|2_103|0_");
		openAccounts();

		ListView operations = (ListView) accounts.findViewById(R.id.sav_operationList);
		shadowOf(operations).performItemClick(0);	// 새 계정 추가
		type(R.id.sav_editText_title, "둘째");
		type(R.id.sav_editText_ancID, "reader1");
		type(R.id.sav_editText_ancPass, "pass1");
		// Sync is refused while the new account is still being filled in, and only a toast
		// appears.
		click(R.id.btn_syncdonation);	// not before the account exists
		assertEquals("계정 생성을 완료 후 이용해주세요!", toast());
		click(R.id.btn_done);
		// Finishing the form adds the account and selects it as index 1. The list that was showing
		// is kept in account 0's favString, and the live list starts empty.
		assertEquals(2, app._accountList.size());
		assertEquals(1, app.selectedAccountNo);
		assertEquals("둘째", app.getCurrentAccountObject().title);
		assertEquals(0, app._favList.size());	// a new account starts with an empty list
		assertEquals("101|2_103|0_", app._accountList.get(0).favString);
		assertEquals(2, ((ListView) accounts.findViewById(R.id.sav_selectList)).getAdapter().getCount());	// listed

		edit(1);
		type(R.id.sav_editText_title, "두번째");
		click(R.id.btn_done);
		assertEquals("두번째", app._accountList.get(1).title);

		shadowOf((ListView) accounts.findViewById(R.id.sav_selectList)).performItemClick(0);
		assertEquals(0, app.selectedAccountNo);
		assertEquals("101|2_103|0_", app.getCurrentFavString());
		// Choosing an account selects it and closes the screen, so each later part opens a new
		// one.
		assertTrue(accounts.isFinishing());

		openAccounts();
		shadowOf((ListView) accounts.findViewById(R.id.sav_selectList)).performItemClick(1);
		// Switching to an account whose stored list is empty empties _favList too, rather than
		// keeping the previous account's entries.
		assertEquals(0, app._favList.size());	// switching to an account with an empty list empties it

		openAccounts();
		edit(1);
		click(R.id.btn_delete);
		// Deleting the selected account 1 after confirming falls back to account 0.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, app._accountList.size());
		assertEquals(0, app.selectedAccountNo);

		edit(0);
		click(R.id.btn_delete);
		press(DialogInterface.BUTTON_POSITIVE);
		// Account 0 is refused even after the confirmation, and only the toast reports it.
		assertEquals("기본 계정은 삭제할 수 없습니다.", toast());
		assertEquals(1, app._accountList.size());

		app.saveAccount(false);
		String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "accountData.txt").toPath()), StandardCharsets.UTF_8);
		// The saved file starts with the selected index on its own line, then the first account's
		// title followed by ";".
		assertTrue(saved.startsWith("0\n기본 계정;"));
	}

	private void login(String id, String password) {
		type(R.id.sav_editText_ancID, id);
		type(R.id.sav_editText_ancPass, password);
		click(R.id.btn_login);
	}

	@Test
	public void logsInToTheWebAccount() {
		loadCatalogue();
		openAccounts();
		edit(0);
		Button loginButton = (Button) accounts.findViewById(R.id.btn_login);
		login("", "");
		AtomicBoolean ended = new AtomicBoolean();
		// SERIAL_EXECUTOR runs its tasks one after another, so this marker runs only once any task
		// queued before it has ended. Empty fields then show no toast and leave the button at
		// "Login".
		AsyncTask.SERIAL_EXECUTOR.execute(() -> ended.set(true));	// runs once the login task has ended
		waitFor(ended::get);
		assertEquals(null, toast());
		assertEquals("Login", loginButton.getText().toString());

		login("nobody", "pass1");
		waitFor(() -> toast() != null);
		assertTrue(toast().startsWith("존재하지 않는 아이디입니다."));

		login("reader1", "wrong");
		waitFor(() -> toast().startsWith("비밀번호"));
		// A failed login keeps upload disabled. Only the successful login below enables it and
		// turns the button into "Logout".
		assertFalse(accounts.findViewById(R.id.btn_upload).isEnabled());

		login("reader1", "pass1");
		waitFor(() -> toast().equals("정상적으로 로그인 되었습니다."));
		assertEquals("Logout", loginButton.getText().toString());
		assertTrue(accounts.findViewById(R.id.btn_upload).isEnabled());

		click(R.id.btn_join);
		// Join asks first, then starts BoardViewActivity with a url extra. Building that activity
		// from the started intent shows which page its WebView loaded.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent join = shadowOf(accounts).getNextStartedActivity();
		BoardViewActivity board = Robolectric.buildActivity(BoardViewActivity.class, join).setup().get();
		assertEquals("http://webtoon-sync.example/xe/index.php?mid=webtoon&act=dispMemberSignUpForm",
				shadowOf((android.webkit.WebView) board.findViewById(R.id.bv_webView)).getLastLoadedUrl());
	}

	@Test
	public void uploadsAndDownloadsTheList() {
		FirstViewActivity first = loadCatalogue();
		// Uploaded as is, so the later download must bring back exactly this string.
		app.setFavoriteFromString("105|3_0|주말_101|1:250_");
		openAccounts();
		edit(0);
		login("reader2", "pass2");
		waitFor(() -> "정상적으로 로그인 되었습니다.".equals(toast()));
		click(R.id.btn_upload);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "즐겨찾기를 업로드 했습니다.".equals(toast()));

		// The local list is replaced, so the download visibly restores the uploaded one.
		app.setFavoriteFromString("103|0_");	// another list on this phone
		click(R.id.btn_download);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "즐겨찾기를 다운로드 했습니다.".equals(toast()));
		assertEquals("105|3_0|주말_101|1:250_", app.getCurrentFavString());

		app.setFavoriteFromString("");	// an emptied list, uploaded, then downloaded after confirmation
		ShadowToast.reset();
		app.saveAncwebWithAlert(accounts, true);
		waitFor(() -> "즐겨찾기를 업로드 했습니다.".equals(toast()));
		app.setFavoriteFromString("103|0_");
		app.getCurrentAccountObject().favString = "103|0_";
		app.downloadFavWithAlert(accounts, true);
		// An empty downloaded list is not applied silently. A dialog asks first, and only its
		// positive button empties _favList and the first tab's rows.
		waitFor(() -> dialog() != null && dialogMessage().startsWith("다운로드 받은 구독목록이 비어있어"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, app._favList.size());
		assertEquals(0, first._favRows.size());	// the list shows no rows

		// A password the server rejects during download turns option_saveFavOnAncweb off and shows
		// a toast.
		app.getCurrentAccountObject().ancwebPass = "wrong";	// a wrong password turns sync off
		app.downloadFavWithAlert(accounts, true);
		waitFor(() -> "인증 실패로 안끄웹 로그인이 해제되었습니다.".equals(toast()));
		assertFalse(app.getCurrentAccountObject().option_saveFavOnAncweb);
	}

	@Test
	public void backupMailRestoresTheList() throws Exception {
		FirstViewActivity first = loadCatalogue();
		app.setFavoriteFromString("101|4_103|1_");
		openAccounts();
		edit(0);
		click(R.id.btn_emailBackup);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(accounts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// Cuts the restore link out of the mail text, from its scheme up to the next newline.
		String link = text.substring(text.indexOf("toondrive://restore"), text.indexOf("\n", text.indexOf("toondrive://restore")));
		// The account name and list are URL-encoded, with "|" as %7C and the space as "+".
		assertEquals("toondrive://restore?acc=%EA%B8%B0%EB%B3%B8+%EA%B3%84%EC%A0%95&bm=101%7C4_103%7C1_", link);

		app.setFavoriteFromString("105|0_");
		// Marks the catalogue as just updated, so resuming the first tab shows the restore dialog
		// instead of starting an update.
		app.last_updateTime = System.currentTimeMillis() / 1000;	// no catalogue update on resume
		Robolectric.buildActivity(TitleViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
		// Opening the link only records the request. The first tab's onResume asks for
		// confirmation, and after it is granted restoreAcc is cleared.
		first.onResume();
		assertTrue(dialogMessage().startsWith("기본 계정 계정의 복원을"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("101|4_103|1_", app.getCurrentFavString());
		assertEquals("", app.restoreAcc);

		// A link naming an unknown account shows a message and leaves the current list as it was.
		Robolectric.buildActivity(TitleViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("toondrive://restore?acc=nobody&bm=105%7C0_"))).setup();
		first.onResume();
		assertEquals("존재하지 않는 계정입니다.", dialogMessage());
		assertEquals("101|4_103|1_", app.getCurrentFavString());
	}
}
