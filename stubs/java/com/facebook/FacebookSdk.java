// Stand-in for the Facebook SDK (a sign-in and social service, not rebuilt here): nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	/**
	 * This does nothing, while the real SDK sets itself up here.
	 */
	public static void sdkInitialize(Context context) {
	}
}
