// Stand-in for the KakaoLink SDK's action info for one OS: its execute and market parameters.
package com.kakao;

public class AppActionInfoBuilder {
	private final String os;
	private String executeParam = "";
	private String marketParam = "";

	private AppActionInfoBuilder(String os) {
		this.os = os;
	}

	public static AppActionInfoBuilder createAndroidActionInfoBuilder() {
		return new AppActionInfoBuilder("android");
	}

	public static AppActionInfoBuilder createiOSActionInfoBuilder() {
		return new AppActionInfoBuilder("ios");
	}

	public AppActionInfoBuilder setExecuteParam(String executeParam) {
		this.executeParam = executeParam;
		return this;
	}

	public AppActionInfoBuilder setMarketParam(String marketParam) {
		this.marketParam = marketParam;
		return this;
	}

	public String build() {
		return os + "(" + executeParam + ";" + marketParam + ")";
	}
}
