package com.talrezo.site1253610415;

import java.net.HttpURLConnection;
import java.net.URL;

public class DataNetUtils {
	/**
	 * Asks for the url without following redirects and answers whether the reply is a
	 * redirect (3xx). A url that cannot be asked is no redirect.
	 */
	public static boolean isRedirection(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setInstanceFollowRedirects(false);
			int code = conn.getResponseCode();
			conn.disconnect();
			return code >= 300 && code < 400;
		} catch (Exception e) {
			return false;
		}
	}
}
