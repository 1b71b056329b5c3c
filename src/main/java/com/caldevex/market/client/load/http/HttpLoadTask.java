/*
 * One-shot HTTP GET as an AsyncTask: the body is read into memory and decoded off the main thread,
 * and the listener gets it, or a failure, on the main thread. A null result doubles as the failure
 * signal, so any exception or bad status ends in requestFailure.
 */
package com.caldevex.market.client.load.http;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the first URL given to execute on a worker thread and hands the body to the listener on
 * the main thread, or reports a failure when the request fails or the status is not 200.
 */
public class HttpLoadTask extends AsyncTask<String, Void, String> {

	private HttpLoadListener mListener;

	public HttpLoadTask(HttpLoadListener listener) {
		mListener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			// Any status other than 200, 204 and 206 included, counts as a failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			is.close();
			// The whole body is decoded as UTF-8, whatever charset the server declares.
			return bos.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			mListener.requestFailure();
		} else {
			mListener.requestSuccess(result);
		}
	}
}
