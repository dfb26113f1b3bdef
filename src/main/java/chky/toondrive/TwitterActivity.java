/*
 * Hands the current title and link from MyApp to the Twitter tweet web intent as query parameters.
 * It then finishes at once, so this activity leaves no screen of its own.
 */
package chky.toondrive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class TwitterActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApp myApp = (MyApp) getApplicationContext();

		// 트위터 웹 인텐트로 제목과 링크를 넘긴다
		Uri uri = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
				.appendQueryParameter("text", myApp.currentTitle)
				.appendQueryParameter("url", myApp.currentLink)
				.build();
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
		finish();
	}
}
