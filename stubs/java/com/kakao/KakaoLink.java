// Stand-in for the KakaoLink SDK (a messenger's share service, not rebuilt here): sendMessage
// starts a view intent that carries the built message.
package com.kakao;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class KakaoLink {
	public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
		if (context == null)
			throw new KakaoParameterException("context is null");
		return new KakaoLink();
	}

	public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
		return new KakaoTalkLinkMessageBuilder();
	}

	public void sendMessage(String message, Context context) throws KakaoParameterException {
		if (message == null || message.length() == 0)
			throw new KakaoParameterException("empty message");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaolink://send?" + message));
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
