// Stand-in for Google's push topic API (push service, not rebuilt here): the topics each token is
// subscribed to, kept in memory.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GcmPubSub {
	private static GcmPubSub instance;
	private final Map<String, Set<String>> topics = new HashMap<String, Set<String>>();

	public static synchronized GcmPubSub getInstance(Context context) {
		if (instance == null)
			instance = new GcmPubSub();
		return instance;
	}

	/**
	 * The extras bundle is ignored here, whereas Google's library sends it along with the
	 * subscription request.
	 */
	public synchronized void subscribe(String token, String topic, Bundle extras) throws IOException {
		check(token, topic);
		Set<String> set = topics.get(token);
		if (set == null) {
			set = new HashSet<String>();
			topics.put(token, set);
		}
		set.add(topic);
	}

	public synchronized void unsubscribe(String token, String topic) throws IOException {
		check(token, topic);
		Set<String> set = topics.get(token);
		if (set != null)
			set.remove(topic);
	}

	public synchronized boolean isSubscribed(String token, String topic) {
		Set<String> set = topics.get(token);
		return set != null && set.contains(topic);
	}

	private static void check(String token, String topic) throws IOException {
		if (token == null || token.length() == 0)
			throw new IOException("no token");
		if (topic == null || !topic.startsWith("/topics/"))
			throw new IOException("bad topic: " + topic);
	}
}
