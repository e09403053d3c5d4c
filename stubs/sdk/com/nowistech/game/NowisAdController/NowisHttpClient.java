/*
 * Stand-in for the maker's SDK: one request on its own thread, POST with data (GET without),
 * falling back to the backup URL when the main one fails or lacks the expected pattern. When
 * neither body has the pattern, the handler gets the body that came back (the backup's first).
 */
package com.nowistech.game.NowisAdController;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NowisHttpClient {
	private NowisResponseHandler mResponseHandler;

	public void setResponseHandler(NowisResponseHandler handler) {
		mResponseHandler = handler;
	}

	public void sendHttpRequest(final String url, final String data, final String backupUrl, final String expectedPattern) {
		new Thread() {
			public void run() {
				String received = fetch(url, data);
				if (received == null || expectedPattern != null && !received.contains(expectedPattern)) {
					String backup = fetch(backupUrl, data);
					if (backup != null) {
						received = backup;
					}
				}
				if (received != null && mResponseHandler != null) {
					mResponseHandler.handle(received);
				}
			}
		}.start();
	}

	/** The body, or null when the request fails. */
	private static String fetch(String url, String data) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			if (data != null && data.length() > 0) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(data.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			Log.d(NowisStat.TAG, "request to " + url + " failed: " + e);
			return null;
		}
	}
}
