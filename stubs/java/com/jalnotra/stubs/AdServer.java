/*
 * STAND-IN: a plain stand-in for the ad server that the jalnotra SDK talks to, for the SDK's tests and its
 * example. It is not the real ad service, which is not rebuilt here: it answers each ad request with the ad
 * its data file holds for the app id and view kind, serves the pictures, and records the reports.
 *
 * Requests (POST, the views' queries as body): /banner, /instl and /spread, each also under /test and /dev,
 * answer {"res":1,"ad":{...}} or, for an app id and kind the data file lacks, {"res":0,"mg":"NO_FILL"}.
 * /report/impression and /report/click are recorded; received(path) reads back what a path got.
 * /img/<name> serves the file <name> from the folder img beside the data file.
 *
 * The data file is a JSON array with one ad object per line, each naming its "appId" and "kind"
 * (banner, instl or spread); "$SERVER" in it stands for this server's address.
 *
 * By hand: java stubs/java/com/jalnotra/stubs/AdServer.java <port> stubs/ads.json
 */
package com.jalnotra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdServer {
	private static final Pattern APP_ID = Pattern.compile("\"appId\"\\s*:\\s*\"([^\"]*)\"");
	private static final Pattern KIND = Pattern.compile("\"kind\"\\s*:\\s*\"([^\"]*)\"");

	private final HttpServer server;
	private final Path images;
	private final Map<String, String> ads = new HashMap<>();
	private final List<String[]> received = new ArrayList<>();

	private AdServer(int port, Path dataFile) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		images = dataFile.toAbsolutePath().getParent().resolve("img");
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			line = line.trim().replaceAll(",$", "").replace("$SERVER", address());
			Matcher appId = APP_ID.matcher(line);
			Matcher kind = KIND.matcher(line);
			if (line.startsWith("{") && appId.find() && kind.find()) {
				ads.put(appId.group(1) + "/" + kind.group(1), line);
			}
		}
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on the port (0: a free one) with the ads of the data file. */
	public static AdServer start(int port, Path dataFile) throws IOException {
		return new AdServer(port, dataFile);
	}

	public String address() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** The parameters of each request the path got, in order. */
	public List<Map<String, String>> received(String path) {
		List<Map<String, String>> list = new ArrayList<>();
		synchronized (received) {
			for (String[] request : received) {
				if (request[0].equals(path)) {
					list.add(params(request[1]));
				}
			}
		}
		return list;
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		return params;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		synchronized (received) {
			received.add(new String[] { path, body });
		}
		byte[] answer;
		int status = 200;
		if (path.startsWith("/img/")) {
			Path file = images.resolve(path.substring(5));
			if (Files.isRegularFile(file)) {
				answer = Files.readAllBytes(file);
			} else {
				answer = new byte[0];
				status = 404;
			}
		} else if (path.startsWith("/report/")) {
			answer = "{\"res\":1}".getBytes(StandardCharsets.UTF_8);
		} else {
			String kind = path.substring(path.lastIndexOf('/') + 1);
			String ad = ads.get(params(body).get("aid") + "/" + kind);
			answer = (ad == null ? "{\"res\":0,\"mg\":\"NO_FILL\"}" : "{\"res\":1,\"ad\":" + ad + "}")
					.getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public static void main(String[] args) throws IOException {
		AdServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("ad server stand-in at " + server.address());
	}
}
