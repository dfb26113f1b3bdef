// Stand-in for the Cauly ad SDK's settings builder (an ad service, not rebuilt here).
package com.fsn.cauly;

public class CaulyAdInfoBuilder {
	/**
	 * Every setting is ignored.
	 */
	public CaulyAdInfoBuilder(String appCode) {
	}

	public CaulyAdInfoBuilder effect(String effect) {
		return this;
	}

	public CaulyAdInfoBuilder reloadInterval(int seconds) {
		return this;
	}

	public CaulyAdInfoBuilder bannerHeight(String height) {
		return this;
	}

	public CaulyAdInfo build() {
		return new CaulyAdInfo();
	}
}
