// Stand-in server for every web server the app names (its data server, its toon server and its
// account/sync servers), which can't be had here. It listens on 127.0.0.1:80, and on 127.0.0.1:443
// with TLS, where alone it takes login and list sync; the JVM that runs the app maps the app's host
// names to this machine through -Djdk.net.hosts.file=stubs/hosts. Its certificate is its own,
// self-signed, made once by keytool in target/standin.p12; the app's JVM trusts it through
// -Djavax.net.ssl.trustStore=target/standin.p12 (surefire's argLine).
// Data is read from stubs/server/data; state (uploaded lists, ratings) is kept in memory.
// On its own, from the project folder: java stubs/server/standin/StandInServer.java
// In-process (tests, the start): StandInServer.start(), and stop()
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	static final String BOM = "\uFEFF";
	private static StandInServer running;
	private static HttpServer http;
	private static HttpsServer https;
	static final String KEYSTORE = "target/standin.p12", STOREPASS = "standin";

	private final File dataDir = new File("stubs/server/data");
	private final List<String> catalogue;
	private final List<List<String>> batches = new ArrayList<>();
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<Integer, String[]> toons = new LinkedHashMap<>();	// code -> td fields, counts after every batch
	private final Map<String, String> accountLists = new HashMap<>();
	private final Map<String, String> anonymousLists = new HashMap<>();
	private final Set<String> ratings = new HashSet<>();

	public static synchronized void start() throws IOException {
		if (running != null)
			return;
		StandInServer server = new StandInServer();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", server::handle);
		http.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		https.createContext("/", server::handle);
		https.setExecutor(http.getExecutor());
		https.start();
		running = server;
	}

	public static synchronized void stop() {
		if (http != null)
			http.stop(0);
		if (https != null)
			https.stop(0);
		http = null;
		https = null;
		running = null;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-in server listening on 127.0.0.1:80 and 127.0.0.1:443");
	}

	// 이 서버만의 자체 서명 인증서: 없으면 keytool로 한 번 만든다
	private static SSLContext tls() throws IOException {
		File store = new File(KEYSTORE);
		try {
			if (!store.isFile()) {
				store.getAbsoluteFile().getParentFile().mkdirs();
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
						"-dname", "CN=toondrive-sync.example", "-ext", "SAN=dns:toondrive-sync.example,dns:webtoon-sync.example",
						"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STOREPASS).inheritIO().start();
				if (keytool.waitFor() != 0)
					throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, STOREPASS.toCharArray());
			}
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(keys, STOREPASS.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(managers.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	StandInServer() throws IOException {
		catalogue = lines("catalogue.txt");
		List<String> batch = new ArrayList<>();
		for (String line : lines("changelog.txt")) {
			batch.add(line);
			if (line.startsWith("db:")) {
				batches.add(batch);
				batch = new ArrayList<>();
			}
		}
		for (String line : lines("accounts.txt")) {
			String[] account = line.split("\\|");
			passwords.put(account[0], account[1]);
		}
		List<String> all = new ArrayList<>(catalogue);
		for (List<String> b : batches)
			all.addAll(b);
		for (String line : all) {
			String[] f = line.length() > 3 ? line.substring(3).split("\\|", -1) : new String[0];
			if (line.startsWith("td:") && f.length > 8)
				toons.put(Integer.valueOf(f[0]), f);
			else if (line.startsWith("tc:") && toons.containsKey(Integer.valueOf(f[0])))
				toons.get(Integer.valueOf(f[0]))[8] = f[1];
		}
	}

	private List<String> lines(String name) throws IOException {
		List<String> result = new ArrayList<>();
		for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8))
			if (!line.isEmpty())
				result.add(line);
		return result;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath();
			if (path.equals("/webtoon/full_db_u8.txt"))
				text(ex, 200, "TD_full_db\n" + String.join("\n", catalogue) + "\n");
			else if (path.equals("/webtoon/changelog_u8.php"))
				text(ex, 200, changeLog(p.get("ut")));
			else if (path.equals("/webtoon/updater.php"))
				text(ex, 200, "OK");
			else if (path.startsWith("/webtoon/toondata_m/") || path.startsWith("/webtoon/toondata/"))
				episodes(ex, path.substring(path.lastIndexOf('/') + 1));
			else if (path.equals("/webtoon/rating.php"))
				text(ex, 200, rating(p));
			else if ((path.equals("/webtoon/login.php") || path.equals("/webtoon/fav_s.php")) && !(ex instanceof HttpsExchange))
				text(ex, 403, "https only");	// 계정 정보는 암호화된 연결로만 받는다
			else if (path.equals("/webtoon/login.php"))
				text(ex, 200, BOM + login(p.get("aid"), p.get("apw")));
			else if (path.equals("/webtoon/fav_s.php"))
				text(ex, 200, favorites(p));
			else if (path.equals("/webtoon/ranking.php"))
				text(ex, 200, ranking());
			else if (path.equals("/webtoon/donation.php"))
				text(ex, 200, "후원기간이 만료되었습니다.");	// 라이선스 서버처럼 언제나 거절
			else if (path.startsWith("/webtoon/thumb/") && new File(dataDir, "thumb/" + path.substring(15)).isFile())
				send(ex, 200, "image/png", Files.readAllBytes(new File(dataDir, "thumb/" + path.substring(15)).toPath()));
			else if (path.matches("/webtoon/m?(list|view)/.*") || path.equals("/xe/index.php"))
				page(ex, path);
			else
				text(ex, 404, "not found");
		} catch (RuntimeException e) {
			text(ex, 500, "error: " + e);
		}
	}

	// 요청한 시각(ut) 이후의 변경 묶음만 보낸다. 각 묶음은 db:시각 줄로 끝난다
	private String changeLog(String ut) {
		long since = ut == null ? 0 : Long.parseLong(ut.trim());
		StringBuilder sb = new StringBuilder("TD_change_log\n");
		for (List<String> batch : batches) {
			long stamp = Long.parseLong(batch.get(batch.size() - 1).substring(3));
			if (stamp > since)
				for (String line : batch)
					sb.append(line).append('\n');
		}
		return sb.toString();
	}

	// 화 목록: 최신화부터 "제목|경로"
	private void episodes(HttpExchange ex, String file) throws IOException {
		String[] toon = file.endsWith(".txt") ? toons.get(Integer.valueOf(file.substring(0, file.length() - 4))) : null;
		if (toon == null || Integer.parseInt(toon[8]) < 1) {
			text(ex, 404, "not found");
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = Integer.parseInt(toon[8]); i >= 1; i--)
			sb.append(toon[4]).append(' ').append(i).append("화|").append(toon[0]).append('/').append(i).append(".html\n");
		text(ex, 200, sb.toString());
	}

	private String rating(Map<String, String> p) {
		String key = p.get("cid") + "/" + p.get("sid") + "/" + p.get("mtag");
		int rating;
		try {
			Integer.parseInt(p.get("cid"));
			Integer.parseInt(p.get("sid"));
			rating = Integer.parseInt(p.get("rating"));
		} catch (NumberFormatException e) {
			return "잘못된 요청입니다.";
		}
		if (rating < 1 || rating > 10)
			return "잘못된 요청입니다.";
		synchronized (ratings) {
			return ratings.add(key) ? "평점 " + rating + "점을 부여했습니다." : "이미 평점을 부여하셨습니다.";
		}
	}

	private String login(String aid, String apw) {
		if (aid == null || !passwords.containsKey(aid))
			return "invalid id";
		return passwords.get(aid).equals(apw) ? "success" : "incorrect pw";
	}

	private synchronized String favorites(Map<String, String> p) {
		String aid = p.getOrDefault("aid", ""), apw = p.getOrDefault("apw", "");
		boolean noLogin = aid.isEmpty() || apw.isEmpty();
		boolean authorized = !noLogin && login(aid, apw).equals("success");
		if ("get".equals(p.get("act"))) {
			if (noLogin)
				return BOM + "즐겨찾기를 다운로드하려면 안끄웹에 로그인해야 합니다.";
			if (!authorized)
				return BOM + "안끄웹 계정인증 실패!";
			return BOM + "TD_FGET_OK\n" + accountLists.getOrDefault(aid, "");
		}
		if ("set".equals(p.get("act")) && p.containsKey("bms")) {
			if ("1".equals(p.get("ano"))) {
				anonymousLists.put(p.getOrDefault("mtag", ""), p.get("bms"));
				return "TD_FSET_OK";
			}
			if (noLogin)
				return "즐겨찾기를 업로드하려면 안끄웹에 로그인해야 합니다.";
			if (!authorized)
				return "안끄웹 계정인증 실패!";
			accountLists.put(aid, p.get("bms"));
			return "TD_FSET_OK";
		}
		return BOM + "잘못된 요청입니다.";
	}

	// 저장된 목록(계정 + 익명)마다 담긴 웹툰 한 표씩
	private synchronized String ranking() {
		Map<Integer, Integer> votes = new HashMap<>();
		List<String> lists = new ArrayList<>(accountLists.values());
		lists.addAll(anonymousLists.values());
		for (String list : lists) {
			Set<Integer> codes = new HashSet<>();
			for (String entry : list.split("_")) {
				try {
					int code = Integer.parseInt(entry.split("\\|")[0]);
					if (code > 0)
						codes.add(code);
				} catch (NumberFormatException e) {
					// 빈 항목은 건너뛴다
				}
			}
			for (int code : codes)
				votes.merge(code, 1, Integer::sum);
		}
		List<Map.Entry<Integer, Integer>> sorted = new ArrayList<>(votes.entrySet());
		sorted.sort((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey() - b.getKey() : b.getValue() - a.getValue());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sorted.size(); i++)
			sb.append(i + 1).append('|').append(sorted.get(i).getKey()).append('|').append(sorted.get(i).getValue()).append('\n');
		return sb.toString();
	}

	// 웹뷰가 여는 목록/화/게시판 페이지
	private void page(HttpExchange ex, String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1).replace(".html", "");
		String[] toon = name.matches("\\d+") ? toons.get(Integer.valueOf(name)) : null;
		String parent = path.substring(0, path.lastIndexOf('/'));
		String[] parentToon = parent.matches(".*/\\d+") ? toons.get(Integer.valueOf(parent.substring(parent.lastIndexOf('/') + 1))) : null;
		String title = path.startsWith("/xe/") ? "ToonDrive 게시판"
				: parentToon != null ? parentToon[4] + " " + name + "화"
				: toon != null ? toon[4] + " 목록" : null;
		if (title == null) {
			text(ex, 404, "not found");
			return;
		}
		send(ex, 200, "text/html; charset=UTF-8", ("<html><head><meta charset=\"UTF-8\"><title>" + title
				+ "</title></head><body><h1>" + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			parse(body.toString(StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parse(String query, Map<String, String> p) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void text(HttpExchange ex, int status, String body) throws IOException {
		send(ex, status, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
