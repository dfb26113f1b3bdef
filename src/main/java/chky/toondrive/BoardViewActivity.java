/*
 * Shows a web page inside the app. It loads the intent's "url" extra, or a fixed board page when
 * that extra is missing or empty. JavaScript is on, and link taps stay in this WebView.
 */
package chky.toondrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BoardViewActivity extends Activity {
	private WebView _webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boardview);

		_webView = (WebView) findViewById(R.id.bv_webView);
		_webView.getSettings().setJavaScriptEnabled(true);
		// 링크는 외부 브라우저가 아니라 이 웹뷰 안에서 연다
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning true tells the WebView that this loadUrl call has handled the link, so
				// no other app is asked to open it.
				return true;
			}
		});

		String url = getIntent().getStringExtra("url");
		if (url == null || url.equals(""))
			url = "http://webtoon-sync.example/xe/index.php?mid=webtoon";
		_webView.loadUrl(url);
	}
}
