// Stand-in for the KakaoLink SDK's app action: the action infos joined in one string.
package com.kakao;

public class AppActionBuilder {
	private final StringBuilder infos = new StringBuilder();

	public AppActionBuilder addActionInfo(String actionInfo) {
		if (infos.length() > 0)
			infos.append(",");
		infos.append(actionInfo);
		return this;
	}

	public String build() {
		return infos.toString();
	}
}
