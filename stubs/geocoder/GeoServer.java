/*
 * Skips the header row of the place list, serves both handlers on the loopback address, and sends
 * each reply through answer as a status and JSON body pair; a timezone request without parsable
 * coordinates gets 400.
 */
package geocoder;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the geocoding service that GeoCoderLoader calls, for this machine: answers
 * search.php (an address search) and timezone.php (the zone at a position) in the service's JSON
 * shapes, from the small place list in places.csv beside it. A search finds the place holding
 * every word of the query; with none it answers 404 {"error":"Unable to geocode"} as the service
 * does. The zone is that of the nearest listed place. Run: java stubs/geocoder/GeoServer.java [port]
 */
public final class GeoServer {
	private final List<String[]> places = new ArrayList<>();
	private final HttpServer server;

	public GeoServer(Path placeList, int port) throws IOException {
		List<String> lines = Files.readAllLines(placeList, StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			places.add(line.split(","));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/search.php", exchange -> answer(exchange, search(query(exchange))));
		server.createContext("/timezone.php", exchange -> answer(exchange, timezone(query(exchange))));
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> parameters = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				parameters.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	static List<String> words(String text) {
		return Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
	}

	/* [status, body] */
	String[] search(Map<String, String> parameters) {
		List<String> wanted = new ArrayList<>(words(parameters.getOrDefault("q", "")));
		wanted.removeIf(String::isEmpty);
		for (String[] place : places) {
			List<String> have = words(String.join(" ", Arrays.copyOf(place, 5)));
			if (!wanted.isEmpty() && have.containsAll(wanted)) {
				return new String[] {"200", String.format(Locale.ROOT,
						"[{\"lat\":\"%s\",\"lon\":\"%s\",\"address\":{\"road\":\"%s\",\"house_number\":\"%s\","
						+ "\"postcode\":\"%s\",\"city\":\"%s\",\"country_code\":\"%s\"}}]",
						place[5], place[6], place[0], place[1], place[2], place[3], place[4])};
			}
		}
		return new String[] {"404", "{\"error\":\"Unable to geocode\"}"};
	}

	String[] timezone(Map<String, String> parameters) {
		try {
			double lat = Double.parseDouble(parameters.get("lat"));
			double lon = Double.parseDouble(parameters.get("lon"));
			String[] nearest = null;
			double best = Double.MAX_VALUE;
			for (String[] place : places) {
				double dLat = Double.parseDouble(place[5]) - lat, dLon = Double.parseDouble(place[6]) - lon;
				if (dLat * dLat + dLon * dLon < best) {
					best = dLat * dLat + dLon * dLon;
					nearest = place;
				}
			}
			return new String[] {"200", "{\"timezone\":{\"name\":\"" + nearest[7] + "\"}}"};
		} catch (RuntimeException e) {
			return new String[] {"400", "{\"error\":\"Invalid Request\"}"};
		}
	}

	static void answer(HttpExchange exchange, String[] answer) throws IOException {
		byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		GeoServer server = new GeoServer(Path.of("stubs/geocoder/places.csv"), port);
		System.out.println("geocoding stand-in on http://127.0.0.1:" + server.port() + "/");
	}
}
