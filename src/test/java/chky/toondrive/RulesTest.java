/*
 * Checks the formats the rest of the app builds on: the ';'-separated account line and the
 * defaults that fill in shorter, older lines; the subscription string, with '_' between entries
 * and '|' between fields; the tagged catalogue lines applied through dbHelper; and the
 * 20-character encrypted donation date kept in preferences. Each test builds input in one format
 * and reads it back.
 */
package chky.toondrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import chky.toondrive.data.AccountObject;
import chky.toondrive.data.FavData;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The rules the jobs rest on: saved strings, catalogue updates and the donation session. */
public class RulesTest extends AppTestBase {

	@Test
	public void accountStringRoundTripsAndOldStringsTakeDefaults() {
		// An empty string yields a fresh account with default title and options.
		AccountObject account = new AccountObject("");
		assertEquals("새 계정", account.title);
		assertTrue(account.option_showMenuButton);
		account.title = "집;회사";
		account.favString = "101|2_";
		account.ancwebID = "reader1";
		// The password holds both a raw ';' and the text %3B, so the round trip passes only if the
		// encoding keeps the two apart.
		account.ancwebPass = "p;w%3B";
		account.option_rotateLock = true;
		account.option_volumnScroll = false;
		account.option_useThumbImg = false;
		account.option_addOnTop = true;
		account.option_showStatusBar = true;
		account.option_sort = AccountObject.SORT_OPTION.SORT_BY_TOSEE;
		account.option_showMenuButton = false;
		AccountObject loaded = new AccountObject(account.dataString());
		assertEquals(account.dataString(), loaded.dataString());
		assertEquals("집;회사", loaded.title);	// a ';' in a text field keeps every later field in place
		assertEquals("p;w%3B", loaded.ancwebPass);
		assertTrue(loaded.option_rotateLock);
		assertFalse(loaded.option_volumnScroll);
		assertEquals(AccountObject.SORT_OPTION.SORT_BY_TOSEE, loaded.option_sort);

		AccountObject old = new AccountObject("옛 계정;101|1_;id;pw;1;0;1;0;1;0;1;0");	// 12 fields, written before the others existed
		assertEquals("옛 계정", old.title);
		assertTrue(old.option_saveFavOnAncweb);
		assertTrue(old.option_useThumbImg);
		assertTrue(old.option_volumnScroll);
		assertTrue(old.option_useSwipeMenu);
		assertFalse(old.option_menuLock);
		assertEquals(AccountObject.SORT_OPTION.SORT_BY_NONE, old.option_sort);
		// Fields missing from an old line take defaults, and here the menu button is off, unlike
		// on a new account.
		assertFalse(old.option_showMenuButton);
		// A three-field line is too short, so the whole account falls back to the default title.
		assertEquals("새 계정", new AccountObject("짧은;1;2").title);
	}

	@Test
	public void subscriptionStringKeepsSeparatorsAndBookmarks() {
		loadCatalogue();
		// "2:350" gives current 2 with scroll 350, "0|" is an unnamed separator, and "105|" reads
		// as current 0; 555 is left out of the list and out of the written string.
		assertTrue(app.setFavoriteFromString("0|연재_101|2:350_0|_103|1_105|_555|0_"));
		assertEquals(5, app._favList.size());	// 555 is not in the catalogue
		assertEquals("연재", app._favList.get(0).title);
		assertEquals(0, app._favList.get(0).code);
		FavData read = app.getFavByCode(101);
		assertEquals(2, read.current);
		assertEquals(350, read.bookmark_scrollY);
		assertEquals("0|연재_101|2:350_0|_103|1_105|0_", app.getCurrentFavString());

		app.setFavoriteFromString("103|1_10x|2_105|0_");	// a bad number stops the rest
		assertEquals("즐겨찾기 정보 처리 시 에러가 발생했습니다.", toast());
		// Entries before the bad one are kept, and everything from it onward is lost.
		assertEquals("103|1_", app.getCurrentFavString());
	}

	@Test
	public void catalogueUpdatesForEachTag() {
		loadCatalogue();
		app.setFavoriteFromString("101|0_103|0_");
		// sn lines add a site name by number or rename an existing one.
		app.dbHelper.updateDBwithString("sn:4|새 사이트");
		app.dbHelper.updateDBwithString("sn:2|다음");
		ArrayList<String> sites = new ArrayList<>();
		app.dbHelper.getSiteNameList(sites);
		assertEquals(Arrays.asList("네이버 웹툰", "다음", "올레 웹툰", "새 사이트"), sites);

		// pl, pv, ml and mv set the PC and mobile list and view links of system 9, and
		// option_mobileMode decides which pair the getters return.
		app.dbHelper.updateDBwithString("pl:9|http://pc/list/");
		app.dbHelper.updateDBwithString("pv:9|http://pc/view/");
		app.dbHelper.updateDBwithString("ml:9|http://mo/list/");
		app.dbHelper.updateDBwithString("mv:9|http://mo/view/");
		assertEquals("http://mo/view/", app.dbHelper.getViewLink(9));
		assertEquals("http://mo/list/", app.dbHelper.getListLink(9));
		app.getCurrentAccountObject().option_mobileMode = false;
		assertEquals("http://pc/view/", app.dbHelper.getViewLink(9));
		assertEquals("http://pc/list/", app.dbHelper.getListLink(9));
		app.dbHelper.updateDBwithString("pv:9|_del_");
		// A system with no row returns an empty link.
		assertEquals("", app.dbHelper.getListLink(9));	// the whole system row goes

		// In a td line, the second field sets the site, 'N' in the fourth clears isRun, and the
		// last field is the episode count; a subscribed FavData is updated too.
		app.dbHelper.updateDBwithString("td:101|2|1|N|새 제목|101.html|thumb/101.png|새 작가|9");
		FavData fav = app.getFavByCode(101);
		assertEquals("새 제목", app.dbHelper.getTitle(101));
		assertEquals("새 제목", fav.title);
		assertFalse(fav.isRun);
		assertEquals(2, fav.site);
		assertEquals(9, fav.count);
		// tc changes only the episode count, in the catalogue and in the subscription.
		app.dbHelper.updateDBwithString("tc:103|12");
		assertEquals(12, app.dbHelper.getCount(103));
		assertEquals(12, app.getFavByCode(103).count);
		// A title of _del_ removes the toon from the catalogue and from the subscriptions.
		app.dbHelper.updateDBwithString("td:103|1|2|Y|_del_|||||0");
		assertNull(app.dbHelper.getToonDataByCode(103));
		assertNull(app.getFavByCode(103));
		app.dbHelper.updateDBwithString("td:105|2|1|Y|짧은 줄");	// fewer than 9 fields: ignored
		assertEquals("도시 탐정", app.dbHelper.getTitle(105));
		app.dbHelper.updateDBwithString("sn:4|_del_");
		app.dbHelper.getSiteNameList(sites);
		assertEquals(3, sites.size());

		// db sets the last update timestamp in the catalogue and in the app.
		app.dbHelper.updateDBwithString("db:1800000000");
		assertEquals(1800000000L, app.dbHelper.getLastUpdateTimeStamp());
		assertEquals(1800000000L, app.last_updateTime);
	}

	@Test
	public void donationSessionReadsBackAndATamperedOneReadsAsNone() {
		// Whole seconds: integer division, then 30 days added, kept as a double.
		double future = System.currentTimeMillis() / 1000 + 86400 * 30;
		String session = app.dateToEncryptedString(future);
		assertEquals(20, session.length());
		assertEquals(future, app.encryptedStringToDate(session), 0);

		char[] tampered = session.toCharArray();
		tampered[0] = tampered[0] == '1' ? '2' : '1';	// another date, same check characters
		assertEquals(0, app.encryptedStringToDate(new String(tampered)), 0);
		// A string of the wrong length reads as no date.
		assertEquals(0, app.encryptedStringToDate("12345"), 0);

		MyApp.prefs.edit().putString("session", session).commit();
		// The expiration date is read from the session preference, and a date already past reads
		// as 0.
		assertEquals(future, app.getCurrentExpirationDate(), 0);
		MyApp.prefs.edit().putString("session", app.dateToEncryptedString(1000000000)).commit();	// expired
		assertEquals(0, app.getCurrentExpirationDate(), 0);
	}
}
