/*
 * Checks how the catalogue gets from the data server into the local DB. A first run loads the full
 * set and then a change batch. A wrong header, an empty body, a cut body or no server at all
 * leaves the DB as it was and shows a toast. serving swaps StandInServer for a bare socket on
 * local port 80 that answers every request with one fixed body, and restarts StandInServer
 * afterwards.
 */
package chky.toondrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The catalogue comes from the data server into the local DB. */
public class CatalogueTest extends AppTestBase {

	@Test
	public void firstRunLoadsTheFullCatalogueThenTheChanges() {
		loadCatalogue();
		ArrayList<String> sites = new ArrayList<>();
		app.dbHelper.getSiteNameList(sites);
		assertEquals(Arrays.asList("네이버 웹툰", "다음 웹툰", "올레 웹툰"), sites);
		assertEquals("하늘 정원", app.dbHelper.getToonDataByCode(101).title);
		// The count 6 and the title of toon 107 come from the change batch, so they show that both
		// loads ran.
		assertEquals(6, app.dbHelper.getCount(101));	// tc from the change batch
		assertEquals("구름 위 카페", app.dbHelper.getTitle(107));	// td from the change batch
		// The stored timestamp is the one the change batch carries.
		assertEquals(1700086400L, app.dbHelper.getLastUpdateTimeStamp());
		assertEquals("http://toonserver.example/webtoon/mview/", app.dbHelper.getViewLink(1));
		assertEquals(1, app._accountList.size());
		assertEquals("기본 계정", app._accountList.get(0).title);
	}

	/** Answers every request with this body and closes; a cut body promises more bytes than it sends. */
	private static void serving(String body, boolean cut, Runnable run) throws Exception {
		StandInServer.stop();
		ServerSocket bound = null;
		// Retries the bind up to 100 times, 20 ms apart, about two seconds in all, before the
		// BindException is rethrown.
		for (int tries = 0; bound == null; tries++) {
			try {
				bound = new ServerSocket(80, 10, InetAddress.getByName("127.0.0.1"));
			} catch (BindException e) {	// the stopped server lets its port go a moment later
				if (tries == 100)
					throw e;
				Thread.sleep(20);
			}
		}
		ServerSocket server = bound;
		Thread answering = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					// Reads until the blank line that ends the request head. matched counts how
					// much of CR LF CR LF has been seen, and a CR that breaks the match restarts
					// it at 1. For example, "\r\r\n\r\n" resets to 1 on the second CR, then
					// reaches 4. The request body is never read.
					for (int matched = 0, c; matched < 4 && (c = in.read()) >= 0; )	// the request's head
						matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : c == '\r' ? 1 : 0;
					byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
					OutputStream out = socket.getOutputStream();
					// When cut, Content-Length claims 100 more bytes than are written, and the
					// connection then closes, so the client gets a body shorter than promised.
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + (cut ? bytes.length + 100 : bytes.length)
							+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
					out.write(bytes);
				} catch (IOException e) {
					// accept throws once server.close has run, which ends the answering thread.
					return;	// closed
				}
			}
		});
		answering.start();
		try {
			run.run();
		} finally {
			server.close();
			// Waiting for the thread to exit frees port 80 before StandInServer starts on it
			// again.
			answering.join();	// the port is free once accept has returned
			StandInServer.start();
		}
	}

	@Test
	public void aWrongHeaderAnEmptyOrACutCatalogueLeavesTheDbAndToasts() throws Exception {
		serving("<html>maintenance</html>\n", false, () -> {
			firstTabFailsToLoad();
			// A failed first load leaves the timestamp at 0 and needUpdate true, so a later start
			// tries again.
			assertEquals(0L, app.dbHelper.getLastUpdateTimeStamp());
			assertTrue(app.needUpdate);
		});
		serving("", false, this::firstTabFailsToLoad);
		// Here the header is valid but the body is cut short, and still nothing from it is stored.
		serving("TD_full_db\nsn:1|네이버 웹툰\ntd:101|0|1|Y|하늘 정원|101.html||김하늘|5\n", true, this::firstTabFailsToLoad);
	}

	@Test
	public void anEmptyOrACutChangeLogIsNotApplied() throws Exception {
		ActivityController<FirstViewActivity> first = loadFirstTab();
		// Uses the stored timestamp, as a later start would, before the update runs.
		app.last_dbUpdate = app.dbHelper.getLastUpdateTimeStamp();	// as on a later start
		Runnable updateFails = () -> {
			app.needUpdate = true;
			ShadowToast.reset();
			// Pausing and resuming with needUpdate true starts the update again against the fixed
			// answer.
			first.pause().resume();
			waitFor(() -> "업데이트가 정상적으로 완료되지 못했습니다.".equals(toast()));
			assertTrue(app.needUpdate);
			assertEquals(6, app.dbHelper.getCount(101));
		};
		serving("", false, updateFails);
		// If applied, "tc:101|9" would change toon 101's count to 9, so the count staying at 6
		// shows the cut log was dropped.
		serving("TD_change_log\ntc:101|9\n", true, updateFails);
	}

	@Test
	public void noServerToasts() throws Exception {
		StandInServer.stop();
		try {
			firstTabFailsToLoad();
		} finally {
			StandInServer.start();
		}
	}

	private ActivityController<FirstViewActivity> loadFirstTab() {
		startMain();
		ActivityController<FirstViewActivity> first = tab(main, 0, FirstViewActivity.class);
		waitFor(() -> !app.needUpdate);
		return first;
	}

	private void firstTabFailsToLoad() {
		startMain();
		FirstViewActivity first = openTab(0, FirstViewActivity.class);
		// The first tab closes itself when the catalogue load fails, and the toast and empty DB
		// are checked after that.
		waitFor(first::isFinishing);
		assertEquals("DB 초기화에 실패했습니다.", toast());
		assertNull(app.dbHelper.getToonDataByCode(101));
	}
}
