/*
 * Keeps one shared manager for push topics. init reads a comma-separated list of integer codes
 * from preferences into _pushList and fetches a token on a background thread. savePushList writes
 * the list back in the same form. Subscribe and unsubscribe each start a thread that changes the
 * "/topics/<code>" subscription with that token, then report success to the listener on the main
 * thread. init must run before the other calls, because they use _myApp.
 */
package chky.toondrive.GCM;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import chky.toondrive.MyApp;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.ArrayList;

public class GCMManager {
	public interface GCMListener {
		void onSubscribe(int code, boolean subscribed);
	}

	private static final String SENDER_ID = "toondrive";
	private static final String PREF_PUSHLIST = "gcm_pushList";
	private static GCMManager _instance;

	/**
	 * Codes in the order they were read or added. savePushList joins them with commas, so [3, 17]
	 * is stored as "3,17".
	 */
	public ArrayList<Integer> _pushList = new ArrayList<Integer>();
	private MyApp _myApp;
	private String _token;
	private final Handler _mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized GCMManager getInstance() {
		if (_instance == null)
			_instance = new GCMManager();
		return _instance;
	}

	// 저장된 푸시 목록을 읽고 푸시 토큰을 받는다
	public void init(MyApp myApp) {
		_myApp = myApp;
		_pushList.clear();
		// An empty preference splits into one empty string, which the length check skips. A
		// non-numeric entry only prints its stack trace and is dropped, and the rest still load.
		for (String code : MyApp.prefs.getString(PREF_PUSHLIST, "").split(",")) {
			try {
				if (code.length() > 0) _pushList.add(Integer.valueOf(code));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		new Thread() {
			public void run() {
				getToken();
			}
		}.start();
	}

	public void savePushList() {
		StringBuilder sb = new StringBuilder();
		for (Integer code : _pushList) {
			if (sb.length() > 0) sb.append(",");
			sb.append(code);
		}
		SharedPreferences.Editor edit = MyApp.prefs.edit();
		edit.putString(PREF_PUSHLIST, sb.toString());
		edit.apply();
	}

	public void subscribeTopics(int code, GCMListener listener) {
		changeTopic(code, true, listener);
	}

	public void unsubscribeTopics(int code, GCMListener listener) {
		changeTopic(code, false, listener);
	}

	/**
	 * Synchronized, so the init thread and topic threads share one fetch and one cached token. A
	 * failed fetch leaves _token null, so the next call tries again.
	 */
	private synchronized String getToken() {
		if (_token == null) {
			try {
				_token = InstanceID.getInstance(_myApp).getToken(SENDER_ID, "GCM");
			} catch (IOException e) {
				Log.d("GCMManager", "token failed: " + e.getMessage());
			}
		}
		return _token;
	}

	// 토픽 구독/해제는 백그라운드에서 하고, 성공하면 리스너에 메인 스레드로 알린다
	private void changeTopic(final int code, final boolean subscribe, final GCMListener listener) {
		new Thread() {
			public void run() {
				try {
					String topic = "/topics/" + code;
					if (subscribe)
						GcmPubSub.getInstance(_myApp).subscribe(getToken(), topic, null);
					else
						GcmPubSub.getInstance(_myApp).unsubscribe(getToken(), topic);
				} catch (IOException e) {
					Log.d("GCMManager", "topic failed: " + e.getMessage());
					// On failure the listener is not called at all, so callers see no reply rather
					// than a false result.
					return;
				}
				// The listener runs on the main looper through _mainHandler, so it may touch views
				// even though the subscription ran on this worker thread.
				_mainHandler.post(new Runnable() {
					public void run() {
						listener.onSubscribe(code, subscribe);
					}
				});
			}
		}.start();
	}
}
