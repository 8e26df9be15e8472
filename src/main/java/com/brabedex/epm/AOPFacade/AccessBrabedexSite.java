/*
 * Downloads a fixed web page and returns it as one string. accessHomePage is the public entry
 * point that this package's aspect times, and it delegates to fetchHomePage.
 */
package com.brabedex.epm.AOPFacade;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class AccessBrabedexSite {
	
	public String accessHomePage() {
		return fetchHomePage();
	}
	
	private String fetchHomePage() {
		StringBuilder responseText = new StringBuilder();
		try {
			URL url = new URL("http://www.vendor-home.example");
			URLConnection connection = url.openConnection();
			
			String line = "";
			BufferedReader in = new BufferedReader(
					new InputStreamReader(connection.getInputStream()));
			
			// readLine drops line terminators and none are added back, so the lines are joined
			// with no separators. Any exception ends reading and returns the text read so far,
			// which may be empty.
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
