/*
 * Fetches the body of a URL as one string when its content type is HTML, decoding it with the
 * charset named in that type or with UTF-8, and returns null for any other content.
 */
package com.welvirel.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * 可抓取網頁內容.(乾淨的HTML源碼)
 *  
 */
public class URLConnectionReader {
	public static String getContent(URL url) throws IOException {
		URLConnection con = url.openConnection();
		con.setAllowUserInteraction(false);
		con.connect();
		String charSet = "utf-8";
		String content = "", temp;
		// The stream's leading bytes are inspected first; when they give no answer the result is
		// null, and the server's Content-Type header is used instead.
		String type = URLConnection.guessContentTypeFromStream(con.getInputStream());

		if (type == null) {
			type = con.getContentType();
		}

		/* Only handle html content. */
		if (type == null
				|| type.trim().length() == 0
				|| type.trim().indexOf("text/html") < 0) {
			con.getInputStream().close();
			return null;
		}
		/* Get the contents of the URL and return it as a String. */
		if (type.indexOf("charset=") > 0) {
			// For example, "text/html; charset=Big5" yields "Big5", since everything after
			// "charset=" is taken.
			charSet = type.substring(type.indexOf("charset=") + 8);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(con
				.getInputStream(), charSet));
		try {
			while ((temp = in.readLine()) != null) {
				// Each line gets "\n" appended, so a final line that had no line break also ends
				// with one.
				content += temp + "\n";
			}
		} finally {
			in.close();
		}
		return content;
	}
}
