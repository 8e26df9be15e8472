/*
 * Stand-in for the monitored internet sites, which these machines cannot reach: an HTTP proxy on
 * this machine that answers each GET from the files of stubs/site, chosen by the requested
 * address's path ("index.html" for an address with no path). The JVM's own settings
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT point the Access classes at it.
 */
package com.brabedex.epm.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SiteProxy {

	public static ServerSocket start(int port) throws IOException {
		ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try (Socket socket = serverSocket.accept()) {
					answer(socket);
				} catch (Exception e) {
					// a closed server ends the loop; a broken request is dropped
				}
			}
		}).start();
		return serverSocket;
	}

	// The request line of a proxy holds the whole address: GET http://host/path?query HTTP/1.1
	private static void answer(Socket socket) throws Exception {
		BufferedReader in = new BufferedReader(
				new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String path = new URI(in.readLine().split(" ")[1]).getPath();
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
		}
		File file = new File("stubs/site", path.isEmpty() || path.equals("/") ? "index.html" : path);
		String status = file.isFile() ? "200 OK" : "404 Not Found";
		byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("Site stand-in listening on port " + args[0]);
	}
}
