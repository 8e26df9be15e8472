/*
 * Fetches a fixed RSS feed address and returns the raw XML as text. The matching aspect times
 * accessHomePage, which delegates the work to fetchHomePage.
 */
package com.brabedex.epm.AOPFacade;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class AccessGoogleNewsRSSFeed {
	
	public String accessHomePage() {
		return fetchHomePage();
	}
	
	private String fetchHomePage() {
		StringBuilder responseText = new StringBuilder();
		try {
			URL url = new URL("http://news.google.com/news?output=rss");
			URLConnection connection = url.openConnection();
			
			String line = "";
			BufferedReader in = new BufferedReader(
					new InputStreamReader(connection.getInputStream()));
			
			// The XML comes back on one line because readLine strips line breaks. An exception
			// stops the loop and returns the partial or empty text.
			while((line = in.readLine()) != null) {
				responseText.append(line);
			}
			in.close();
		} catch (Exception e) {
			// IGNORE
		}
		return responseText.toString();
	}
}
