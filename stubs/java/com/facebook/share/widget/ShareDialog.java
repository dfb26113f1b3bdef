// Stand-in for the Facebook SDK's share dialog: hands the title and link to the system as a text
// share intent.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
	public static void show(Activity activity, ShareLinkContent content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, content.contentTitle);
		intent.putExtra(Intent.EXTRA_TEXT, content.contentTitle + "\n" + content.contentUrl);
		activity.startActivity(Intent.createChooser(intent, "Facebook"));
	}
}
