/*
 * Drives the reader activity directly: openReader subscribes a toon, points currentFav at it,
 * builds the activity and waits for its WebView to load a URL. Each button click idles the main
 * looper. Results are read from the last loaded URL, toasts, started intents, preferences and the
 * push manager singleton. Rating and push steps finish asynchronously, so those tests poll with
 * waitFor.
 */
package chky.toondrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import chky.toondrive.GCM.GCMManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The reader, its rating, its sharing and its push alert. */
public class ReaderTest extends AppTestBase {
	ContentViewActivity reader;

	/**
	 * currentFav is set to the toon's index in _favList, and currentCode is cleared, before the
	 * activity is built.
	 */
	private ContentViewActivity openReader(int code) {
		app.addFav(code, 0, 0, false);
		app.currentFav = app._favList.indexOf(app.getFavByCode(code));
		app.currentCode = 0;
		reader = Robolectric.buildActivity(ContentViewActivity.class).setup().get();
		// The page loads asynchronously, so the test waits until the WebView reports a last URL.
		waitFor(() -> url() != null);
		return reader;
	}

	/**
	 * Returns null until the WebView has loaded anything.
	 */
	private String url() {
		return shadowOf((WebView) reader.findViewById(R.id.cv_webView)).getLastLoadedUrl();
	}

	private void click(int id) {
		reader.findViewById(id).performClick();
		idle();
	}

	@Test
	public void readsEpisodesAndKeepsThePosition() {
		loadCatalogue();
		openReader(101);
		// Episode pages are numbered from 1 while current counts from 0, so current 1 shows
		// 2.html.
		String view = "http://toonserver.example/webtoon/mview/101/";
		assertEquals(view + "1.html", url());
		click(R.id.btn_next);
		assertEquals(view + "2.html", url());
		assertEquals(1, app.getFavByCode(101).current);
		click(R.id.btn_last);
		assertEquals(view + "6.html", url());
		assertEquals(5, app.getFavByCode(101).current);
		// At the last episode, next stays on 6.html.
		click(R.id.btn_next);
		assertEquals(view + "6.html", url());
		click(R.id.btn_prev);
		assertEquals(view + "5.html", url());
		click(R.id.btn_first);
		assertEquals(view + "1.html", url());
		assertEquals(0, app.getFavByCode(101).current);

		// Adding a bookmark stores scroll position 1 for the toon and closes the reader.
		click(R.id.btn_bookmark);
		assertEquals("책갈피가 추가되었습니다.", toast());
		assertEquals(1, app.getFavByCode(101).bookmark_scrollY);
		assertTrue(reader.isFinishing());
	}

	@Test
	public void pcModeUsesThePcLinks() {
		loadCatalogue();
		// With mobile mode off the reader uses the view path; the toggle turns mobile mode on and
		// reloads the same episode from the mview path.
		app.getCurrentAccountObject().option_mobileMode = false;
		openReader(103);
		assertEquals("http://webtoon-data.example/webtoon/view/103/1.html", url());
		click(R.id.btn_pcView);
		assertTrue(app.getCurrentAccountObject().option_mobileMode);
		assertEquals("http://webtoon-data.example/webtoon/mview/103/1.html", url());
	}

	@Test
	public void noEpisodeListToastsAndOpensTheListPage() {
		loadCatalogue();
		// A td line adds toon 999 to the catalogue without episode data, so the reader shows an
		// error toast, falls back to the list page and disables next.
		app.dbHelper.updateDBwithString("td:999|0|1|Y|새 웹툰|999.html||작가|3");
		openReader(999);
		assertEquals("화별 데이터를 읽지 못했습니다.", toast());
		assertEquals("http://toonserver.example/webtoon/mlist/999.html", url());
		assertTrue(!reader.findViewById(R.id.btn_next).isEnabled());

		// With no episode link, sharing opens no dialog and only adds one more toast.
		AlertDialog before = dialog();
		int toasts = ShadowToast.shownToastCount();
		click(R.id.btn_web_sns);	// no episode link to share
		assertEquals(before, dialog());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("화별 데이터를 읽지 못했습니다.", toast());
	}

	@Test
	public void ratingIsGivenOnceThenRepeated() {
		loadCatalogue();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A fresh device ID makes the first rating count as new.
		shadowOf(tm).setDeviceId("rating-" + System.nanoTime());
		openReader(105);
		click(R.id.btn_rate);
		chooseItem(0);
		waitFor(() -> "평점을 부여했습니다.".equals(toast()));

		app.getCurrentAccountObject().option_naverAutoRate = true;
		click(R.id.btn_rate);
		chooseItem(3);
		// With auto-rate on, choosing item 3 runs a script in the page, and the server reply
		// reports the earlier rating.
		waitFor(() -> url().startsWith("javascript:"));	// system 1: the site's own rating script
		assertEquals("이미 평점을 부여하셨습니다.", toast());
	}

	@Test
	public void sharesTheEpisodeLink() throws Exception {
		loadCatalogue();
		openReader(101);
		// The shared title is the toon title and the episode title joined by ':'.
		String title = "하늘 정원:하늘 정원 1화";
		String link = "http://toonserver.example/webtoon/mview/101/1.html";

		click(R.id.btn_web_sns);
		chooseItem(0);	// Facebook
		// The first target is started wrapped in another intent, whose EXTRA_INTENT carries the
		// text.
		Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(title + "\n" + link, share.getStringExtra(Intent.EXTRA_TEXT));

		click(R.id.btn_web_sns);
		chooseItem(1);	// Twitter
		Intent twitter = shadowOf(reader).getNextStartedActivity();
		// The second target goes through an intermediate activity, which opens a view intent with
		// text and url query parameters and then finishes.
		TwitterActivity tweet = Robolectric.buildActivity(TwitterActivity.class, twitter).setup().get();
		Intent web = shadowOf(tweet).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("twitter.com", web.getData().getHost());
		assertEquals(title, web.getData().getQueryParameter("text"));
		assertEquals(link, web.getData().getQueryParameter("url"));
		assertTrue(tweet.isFinishing());

		click(R.id.btn_web_sns);
		chooseItem(2);	// KakaoTalk
		Intent kakao = shadowOf(reader).getNextStartedActivity();
		assertEquals("kakaolink", kakao.getData().getScheme());
		assertTrue(kakao.getData().getQueryParameter("text").startsWith(title + "\n" + link));

		click(R.id.btn_web_sns);
		chooseItem(3);	// Line
		Intent line = shadowOf(reader).getNextStartedActivity();
		assertEquals("line.me", line.getData().getHost());
		// After decoding, the title runs straight into the link with no newline between them.
		assertTrue(java.net.URLDecoder.decode(line.getData().toString(), "UTF-8").contains(title + link));

		click(R.id.btn_web_sns);
		chooseItem(4);	// eMail
		Intent mail = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		// The mail body holds only the link.
		assertEquals(link, mail.getStringExtra(Intent.EXTRA_TEXT));

		click(R.id.btn_web_sns);
		chooseItem(5);	// Copy URL
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("링크가 클립보드에 복사되었습니다.", toast());
	}

	@Test
	public void pushAlertTurnsOnAndOffAndIsKept() {
		FirstViewActivity first = loadCatalogue();
		openReader(103);
		// The push button is drawn at alpha 77 when off and 255 when on.
		assertEquals(77, pushButtonAlpha());
		GCMManager gcm = GCMManager.getInstance();
		click(R.id.btn_push);
		// The topic subscription completes asynchronously.
		waitFor(() -> gcm._pushList.contains(103));
		assertEquals("웹툰 업데이트 시 알림을 받습니다.", toast());
		reader.finish();
		openReader(103);	// reopening a subscribed toon shows the alert on
		assertEquals(255, pushButtonAlpha());
		// Subscribed codes are kept in preferences under gcm_pushList.
		assertEquals("103", MyApp.prefs.getString("gcm_pushList", ""));
		String token = tokenOf();
		assertTrue(GcmPubSub.getInstance(app).isSubscribed(token, "/topics/103"));

		first.refreshList();
		// Populating the list view lets row 0 be built with the alarm bell state.
		shadowOf((android.widget.ListView) first.findViewById(R.id.fv_favoriteList)).populateItems();
		View row = first._favListAdapter.getView(0, null, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.alarmbell).getVisibility());

		gcm._pushList.clear();
		// init reloads the in-memory list from preferences.
		gcm.init(app);	// a restart reads the saved list
		assertTrue(gcm._pushList.contains(103));

		// Turning the alert off empties the saved list to "".
		click(R.id.btn_push);
		waitFor(() -> !gcm._pushList.contains(103));
		assertEquals("업데이트 알림이 해제되었습니다.", toast());
		assertEquals("", MyApp.prefs.getString("gcm_pushList", ""));

		click(R.id.btn_push);
		waitFor(() -> gcm._pushList.contains(103));
		app.DelFavWithCode(103);	// deleting the subscription unsubscribes its topic
		waitFor(() -> !GcmPubSub.getInstance(app).isSubscribed(token, "/topics/103"));
	}

	private int pushButtonAlpha() {
		return ((ImageButton) reader.findViewById(R.id.btn_push)).getImageAlpha();
	}

	/**
	 * The IOException is rethrown unchecked, so the caller needs no throws clause.
	 */
	private String tokenOf() {
		try {
			return InstanceID.getInstance(app).getToken("toondrive", "GCM");
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
}
