/*
 * Checks the ranking tab against a live sync server, the board tab's page, and the quit path that
 * writes accountData.txt. The ranking test reads the raw vote list from the server before and
 * after the app's own save and an extra direct upload. It needs network access to that server.
 * Each run uses a device ID and tag built from nanoTime, so it does not reuse the identities of
 * earlier runs.
 */
package chky.toondrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The ranking, the board, save and quit. */
public class RankingBoardQuitTest extends AppTestBase {

	/**
	 * With a null form this is a GET; otherwise it is a POST with a UTF-8 form-urlencoded body.
	 * The whole reply is returned as UTF-8 text, and an error status makes getInputStream throw.
	 */
	private static String http(String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Each non-empty reply line is split on '|': field 1 is the toon code and field 2 its votes,
	 * so a line "x|103|7" maps 103 to 7, and a repeated code keeps its last value.
	 */
	private static Map<Integer, Integer> votes() throws Exception {
		Map<Integer, Integer> votes = new HashMap<>();
		for (String line : http("http://toondrive-sync.example/webtoon/ranking.php", null).split("\n"))
			if (!line.isEmpty())
				votes.put(Integer.valueOf(line.split("\\|")[1]), Integer.valueOf(line.split("\\|")[2]));
		return votes;
	}

	@Test
	public void rankingListsTheServersVotesForKnownToons() throws Exception {
		FirstViewActivity first = loadCatalogue();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("ranking-" + System.nanoTime());
		// The baseline is 0 when the server has no line for 103.
		int before = votes().getOrDefault(103, 0);
		app.setFavoriteFromString("103|0_105|0_");
		app.getCurrentAccountObject().option_sendMyFavInfo = true;	// anonymous upload for the ranking
		// The save runs as it would after a change to the list in this session.
		app.favUpdated = true;
		main.saveAccountAndQuit(false);
		// A second, separate upload names code 999, which is not in the local catalogue, and 105
		// at episode 2; %7C is an encoded '|'.
		http("https://toondrive-sync.example/webtoon/fav_s.php", "act=set&ano=1&mtag=other-" + System.nanoTime() + "&bms=999%7C0_105%7C2_");

		Map<Integer, Integer> votes = votes();
		assertEquals(before + 1, (int) votes.get(103));	// the app's anonymous upload counts
		assertTrue(votes.containsKey(999));

		RankingViewActivity ranking = openTab(2, RankingViewActivity.class);
		ListView list = (ListView) ranking.findViewById(R.id.rv_rankList);
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(votes.size() - 1, list.getAdapter().getCount());	// 999 is not in the local DB
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertTrue(ranking._rankList.get(i).code != 999);
		// Scans for 105's row; if 105 were absent, the scan would run past the end and throw.
		int row = 0;
		while (ranking._rankList.get(row).code != 105)
			row++;
		android.view.View view = list.getAdapter().getView(row, null, list);
		assertEquals("도시 탐정", ((TextView) view.findViewById(R.id.rr_title)).getText().toString());
		assertEquals("정도시", ((TextView) view.findViewById(R.id.rr_author)).getText().toString());
		// The vote text is the server's count followed by a unit suffix.
		assertEquals(votes.get(105) + "명", ((TextView) view.findViewById(R.id.rr_vote)).getText().toString());
		assertEquals(R.drawable.si_olleh, shadowOf(((ImageView) view.findViewById(R.id.rr_siteicon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void boardOpensTheBoardPage() {
		startMain();
		BoardViewActivity board = openTab(3, BoardViewActivity.class);
		assertEquals("http://webtoon-sync.example/xe/index.php?mid=webtoon",
				shadowOf((WebView) board.findViewById(R.id.bv_webView)).getLastLoadedUrl());
	}

	@Test
	public void quitSavesTheAccountsAndAnEmptiedListAsksFirst() throws Exception {
		loadCatalogue();
		app.setFavoriteFromString("101|3_");
		app.favUpdated = true;	// as a subscription in this session sets it
		// Back asks for confirmation before saving and finishing.
		main.onBackPressed();
		assertEquals("종료하시겠습니까?", dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		File saved = new File(app.getFilesDir(), "accountData.txt");
		// The saved file starts with a line holding 0, then the default account's line, which
		// begins with its title and subscription string separated by ';'.
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("0\n기본 계정;101|3_;"));

		// With the old string set and the list emptied, saving asks first, and the negative button
		// leaves the file as it was.
		app.oldFavString = "101|3_";
		app._favList.clear();
		app.favUpdated = true;
		main.saveAccountAndQuit(false);
		assertTrue(dialogMessage().startsWith("구독목록이 모두 삭제되었습니다."));
		press(DialogInterface.BUTTON_NEGATIVE);	// 기존목록 유지
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("0\n기본 계정;101|3_;"));
	}
}
