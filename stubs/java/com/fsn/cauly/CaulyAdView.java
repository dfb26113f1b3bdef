// Stand-in for the Cauly ad SDK's banner: there is no ad network here, so every request reports,
// on the main thread, that no ad came.
package com.fsn.cauly;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class CaulyAdView extends RelativeLayout {
	public static final int NO_FILLED_AD = -100;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CaulyAdViewListener listener;

	public CaulyAdView(Context context) {
		super(context);
	}

	public void setAdInfo(CaulyAdInfo adInfo) {
	}

	public void setAdViewListener(CaulyAdViewListener listener) {
		this.listener = listener;
	}

	public void resume() {
		reload();
	}

	public void pause() {
	}

	public void reload() {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onFailedToReceiveAd(CaulyAdView.this, NO_FILLED_AD, "No filled AD");
			}
		});
	}
}
