/*
 * Performs one blocking HTTP request. It returns the body of a 200 response as a string, or
 * ERROR_NETWORK for a protocol or I/O failure, a timeout or any other status, so callers check one
 * sentinel instead of catching exceptions.
 */
package com.zalvibex.books.knowledgetree;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class PrimerUtils {
	private static final String TAG = "HstUtils";
	public static final String ERROR_NETWORK = "error_network";

	public static String httpExecute(HttpUriRequest hp) {
		String responseString = null;
		HttpClient httpclient = new DefaultHttpClient();

		Log.d(TAG, "getContent:" + hp.getURI().toString());

		try {
			// Uses a new client for each call, allowing 5 seconds to connect and 10 seconds of
			// waiting between received data.
			HttpConnectionParams.setConnectionTimeout(
					httpclient.getParams(), 5000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 10000);

			HttpResponse response = httpclient.execute(hp);

			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				responseString = out.toString();
			} else {
				// The unread body is closed before the status becomes an IOException, which the
				// catch below maps to ERROR_NETWORK.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException");
			responseString = ERROR_NETWORK;
		} catch (IOException e) {
			Log.e(TAG, "IOException");
			responseString = ERROR_NETWORK;
		}

		return responseString;
	}
}
