package com.dalvitix.dev9.englishaudiobiblekjv;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics of a live stream from its server's 7.html page (same scheme, host and
 * port as the stream) and hands them to the listener. A failed fetch or a page in another format
 * gives ShoutcastInfo.empty(), after onError with -1 or -3.
 */
public class StreamInfoTask extends TrackInfoTask {
	private static final String TAG = "StreamInfoTask";

	private final Listener listener;
	private String url;
	private int errorCode;

	public StreamInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		url = (String) params[0];
		String page;
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server sends the audio stream instead of the page to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
				page = out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "No 7.html for " + url, e);
			errorCode = -1;
			return ShoutcastInfo.empty();
		}
		ShoutcastInfo info = ShoutcastInfo.parse(page);
		if (info == ShoutcastInfo.empty()) errorCode = -3;
		return info;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (errorCode != 0) listener.onError(url, errorCode);
		listener.onTrackInfo((ShoutcastInfo) result);
	}
}
