/*
 * Splash screen that shows the title layout full screen and then opens the main tab screen. With
 * no active network it shows a toast and finishes. Otherwise it copies deep-link query values into
 * the shared MyApp object and, after one second, starts ToonDriveActivity and finishes itself.
 * onDestroy cancels that pending switch so leaving during the splash opens nothing, and a static
 * helper fetches a URL body as a stream.
 */
package chky.toondrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TitleViewActivity extends Activity {
	public MyApp _myApp;
	private Handler mHandler;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_myApp = (MyApp) getApplicationContext();

		// Turns off connection reuse for HttpURLConnection-based requests made anywhere in this
		// process.
		System.setProperty("http.keepAlive", "false");

		// The title-bar removal has to be requested before setContentView, otherwise
		// requestWindowFeature throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.titleview);

		// 네트워크에 연결되어 있는지 검사
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = connMgr.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network at all. finish() then ends the
		// activity without scheduling the menu screen, so mHandler stays null.
		if (networkinfo == null || !networkinfo.isAvailable()) {
			Toast t = Toast.makeText(this,
					"네트워크에 연결되어 있지 않아 프로그램을 종료합니다.", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			finish();
		} else {
			Uri uri = getIntent().getData();
			if (uri != null) {
				// Hosts "view" and "kakaolink" are handled the same way. A missing or empty code
				// or page leaves the value already held in MyApp unchanged.
				if (uri.getHost().equals("view") || uri.getHost().equals("kakaolink")) {
					String passed_code = uri.getQueryParameter("code");
					if (passed_code != null && !passed_code.equals(""))
						_myApp.currentCode = Integer.parseInt(passed_code);
					String passed_page = uri.getQueryParameter("page");
					if (passed_page != null && !passed_page.equals(""))
						_myApp.currentPage = Integer.parseInt(passed_page);
				}
				if (uri.getHost().equals("restore")) {
					// ToonDriveActivity.onResume compares these two values against the empty
					// string to decide whether to force the first tab.
					_myApp.restoreAcc = uri.getQueryParameter("acc");
					_myApp.restoreBm = uri.getQueryParameter("bm");
				}
			}

			mHandler = new Handler();
			Runnable r = new Runnable() {
				public void run() {
					// 메뉴화면 시작
					startActivity(new Intent(TitleViewActivity.this,
							ToonDriveActivity.class));
					finish();
				}
			};
			// The main screen opens 1000 ms after onCreate, unless onDestroy removes the callback
			// first.
			mHandler.postDelayed(r, 1000);
		}
	}
	
	@Override
	protected void onDestroy() {
		// 스플래시 중에 화면을 떠나면 메인 화면을 열지 않는다
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns the response body only for status 200. Any other status, or any exception, gives
	 * null, so callers must check for null and close a returned stream.
	 */
	public static InputStream getInputStreamFromUrl(String url) {
		InputStream content = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200) {
				content = null;
			} else {
				content = response.getEntity().getContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
}
