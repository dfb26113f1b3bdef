// Stand-in for SmartImageView (the image library is not served by a registry): an ImageView whose
// setImageUrl downloads the image off the main thread and shows it on the main thread.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SmartImageView extends ImageView {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile String currentUrl;

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(final String url) {
		currentUrl = url;
		// A new thread per call and no image cache, unlike the library's pooled, cached loads.
		new Thread() {
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null)
					return;
				mainHandler.post(new Runnable() {
					public void run() {
						// 그사이 다른 주소가 지정되었다면 이전 그림은 버린다
						if (url.equals(currentUrl))
							setImageBitmap(bitmap);
					}
				});
			}
		}.start();
	}

	private static Bitmap download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != 200)
				return null;
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) > 0)
				bytes.write(buffer, 0, n);
			is.close();
			byte[] data = bytes.toByteArray();
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}
}
