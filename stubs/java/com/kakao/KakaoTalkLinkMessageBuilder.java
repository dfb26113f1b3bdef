// Stand-in for the KakaoLink SDK's message builder: the message is a query string of its parts.
package com.kakao;

import android.net.Uri;

public class KakaoTalkLinkMessageBuilder {
	private final StringBuilder message = new StringBuilder();

	public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
		if (text == null)
			throw new KakaoParameterException("text is null");
		message.append("&text=").append(Uri.encode(text));
		return this;
	}

	public KakaoTalkLinkMessageBuilder addAppButton(String text, String appAction) throws KakaoParameterException {
		if (text == null)
			throw new KakaoParameterException("button text is null");
		message.append("&button=").append(Uri.encode(text)).append("&action=").append(Uri.encode(appAction));
		return this;
	}

	public String build() throws KakaoParameterException {
		if (message.length() == 0)
			throw new KakaoParameterException("empty message");
		return message.substring(1);
	}
}
