package chky.toondrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import standin.StandInServer;

/** J2: the catalogue comes from the data server into the local DB. */
public class CatalogueTest extends AppTestBase {

	@Test
	public void firstRunLoadsTheFullCatalogueThenTheChanges() {
		loadCatalogue();
		ArrayList<String> sites = new ArrayList<>();
		app.dbHelper.getSiteNameList(sites);
		assertEquals(Arrays.asList("네이버 웹툰", "다음 웹툰", "올레 웹툰"), sites);
		assertEquals("하늘 정원", app.dbHelper.getToonDataByCode(101).title);
		assertEquals(6, app.dbHelper.getCount(101));	// tc from the change batch
		assertEquals("구름 위 카페", app.dbHelper.getTitle(107));	// td from the change batch
		assertEquals(1700086400L, app.dbHelper.getLastUpdateTimeStamp());
		assertEquals("http://toonserver.example/webtoon/mview/", app.dbHelper.getViewLink(1));
		assertEquals(1, app._accountList.size());
		assertEquals("기본 계정", app._accountList.get(0).title);
	}

	@Test
	public void aWrongHeaderLeavesTheDbAndToasts() throws Exception {
		StandInServer.stop();
		HttpServer wrong = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 10);
		wrong.createContext("/", ex -> {
			byte[] body = "<html>maintenance</html>\n".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		wrong.start();
		try {
			firstTabFailsToLoad();
			assertEquals(0L, app.dbHelper.getLastUpdateTimeStamp());
			assertTrue(app.needUpdate);
		} finally {
			wrong.stop(0);
			StandInServer.start();
		}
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

	private void firstTabFailsToLoad() {
		startMain();
		FirstViewActivity first = openTab(0, FirstViewActivity.class);
		waitFor(first::isFinishing);
		assertEquals("DB 초기화에 실패했습니다.", toast());
		assertNull(app.dbHelper.getToonDataByCode(101));
	}
}
