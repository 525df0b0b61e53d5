/*
 * A stand-in for the ad server that HeliInitAd calls (https://adservice.example/inter_adservice/),
 * which cannot be reached here. It is not that service: it answers HeliInitAd's form-encoded POSTs
 * from an ads file, one ad a line, tab-separated: app_package, app_name, app_desc, the image file
 * (beside the ads file) and refresh_rate. It binds 127.0.0.1 only.
 *
 * Start it from the project's root: java stubs/adservice/AdService.java PORT [ADS_FILE]
 */
package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers form-encoded POSTs with JSON built from the non-blank tab-separated lines that the
 * constructor loads once, keyed on each body's packagename field. The two ad paths return an ad
 * whose first field differs from that name: the first such ad, or a random one. If no such ad
 * exists, they return status 0. The click path keeps a per-name count in memory, which clicks()
 * reports. Images come from the ads file's folder and are always labelled image/png.
 */
public class AdService {

	private final HttpServer server;
	private final Path dir;
	private final List<String[]> ads = new ArrayList<>();
	private final Map<String, Integer> clicks = new ConcurrentHashMap<>();
	private final Random random = new Random();

	public AdService(int port, Path adsFile) throws IOException {
		dir = adsFile.toAbsolutePath().getParent();
		for (String line : Files.readAllLines(adsFile)) {
			if (!line.isBlank()) {
				ads.add(line.split("\t"));
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/inter_adservice/interad.php", ex -> answer(ex, interad(packagename(ex), false)));
		server.createContext("/inter_adservice/interad_random.php", ex -> answer(ex, interad(packagename(ex), true)));
		server.createContext("/inter_adservice/updateclickcount_native.php", ex -> answer(ex, click(packagename(ex))));
		server.createContext("/inter_adservice/img/", this::image);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public int clicks(String packagename) {
		return clicks.getOrDefault(packagename, 0);
	}

	public void stop() {
		server.stop(0);
	}

	// The first ad, or a random one, whose app is not packagename.
	private String interad(String packagename, boolean any) {
		List<String[]> others = new ArrayList<>();
		for (String[] ad : ads) {
			if (!ad[0].equals(packagename)) {
				others.add(ad);
			}
		}
		if (others.isEmpty()) {
			return "{\"status\":0,\"message\":" + quote("No ad for an app other than " + packagename) + "}";
		}
		String[] ad = others.get(any ? random.nextInt(others.size()) : 0);
		String img = quote(url() + "/inter_adservice/img/" + ad[3]);
		return "{\"status\":1,\"interads\":[{\"app_package\":" + quote(ad[0]) + ",\"app_name\":" + quote(ad[1])
				+ ",\"app_desc\":" + quote(ad[2]) + ",\"app_img\":" + img + ",\"app_img_native\":" + img
				+ ",\"app_icon_anim\":" + img + ",\"refresh_rate\":" + Integer.parseInt(ad[4]) + "}]}";
	}

	private String click(String packagename) {
		int count = clicks.merge(packagename, 1, Integer::sum);
		System.out.println("click " + packagename + " " + count);
		return "{\"status\":1,\"count\":" + count + "}";
	}

	private void image(HttpExchange ex) throws IOException {
		Path file = dir.resolve(ex.getRequestURI().getPath().substring("/inter_adservice/img/".length()));
		if (Files.isRegularFile(file)) {
			send(ex, 200, "image/png", Files.readAllBytes(file));
		} else {
			send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String packagename(HttpExchange ex) throws IOException {
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			if (pair.startsWith("packagename=")) {
				return URLDecoder.decode(pair.substring("packagename=".length()), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private static void answer(HttpExchange ex, String json) throws IOException {
		send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		Path file = Path.of(args.length > 1 ? args[1] : "stubs/adservice/interads.tsv");
		AdService service = new AdService(Integer.parseInt(args[0]), file);
		System.out.println("Ad server stand-in on " + service.url() + ", ads from " + file);
	}
}
