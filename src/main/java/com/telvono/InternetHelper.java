package com.telvono;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class InternetHelper {

	/**
	 * Tells its listener, on the UI thread, whether Google's site answers an HTTP request. The site
	 * is asked by its host name, so a network without working name lookups counts as offline.
	 */
	public static class PingGoogleTask extends AsyncTask<Context, Void, Boolean> {

		public interface OnPingGoogleTask {
			void onTaskCompleted(Boolean result);
		}

		OnPingGoogleTask listener;

		public PingGoogleTask(OnPingGoogleTask listener) {
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(Context... contexts) {
			NetworkInfo network = ((ConnectivityManager) contexts[0].getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (network == null || !network.isConnected())
				return false;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL("http://www.google.com/").openConnection();
				connection.setConnectTimeout(3000);
				connection.setReadTimeout(3000);
				boolean answered = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
				connection.disconnect();
				return answered;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			listener.onTaskCompleted(result);
		}
	}
}
