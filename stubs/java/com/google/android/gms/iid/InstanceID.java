// Stand-in for Google's instance ID API (push service, not rebuilt here): one token per app
// install, made here and kept in memory.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private static InstanceID instance;
	private String token;

	public static synchronized InstanceID getInstance(Context context) {
		if (instance == null)
			instance = new InstanceID();
		return instance;
	}

	public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
		if (authorizedEntity == null || authorizedEntity.length() == 0)
			throw new IOException("INVALID_SENDER");
		// One token for every sender and scope; the real API issues one per pair.
		if (token == null)
			token = UUID.randomUUID().toString();
		return token;
	}
}
