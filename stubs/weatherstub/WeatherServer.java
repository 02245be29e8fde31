/*
 * Stand-in for the weather service that GoogleWeather asks, which can't be reached from here.
 * It answers GET /ig/api?...&weather=PLACE with the XML document GoogleWeatherHandler reads, for
 * the places listed in places.txt beside it; an unknown place gets a reply with problem_cause.
 *
 * Start: java stubs/weatherstub/WeatherServer.java [port] [places file]
 * and run the app's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */
package weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

public class WeatherServer {

	public static final String DEFAULT_PLACES = "stubs/weatherstub/places.txt";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port, args.length > 1 ? args[1] : DEFAULT_PLACES);
		System.out.println("Weather stand-in listening on 127.0.0.1:" + port);
	}

	public static HttpServer start(int port, final String placesFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ig/api", exchange -> {
			try {
				reply(exchange, answer(exchange, Files.readAllLines(Paths.get(placesFile), StandardCharsets.UTF_8)));
			} catch (IOException e) {
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static String answer(HttpExchange exchange, List<String> places) throws IOException {
		String place = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("weather=")) {
				place = URLDecoder.decode(pair.substring(8), "UTF-8").trim();
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather>");
		String[] found = null;
		for (String line : places) {
			String[] f = line.split("\\|");
			if (place != null && !line.startsWith("#") && f.length == 8
					&& (place.equalsIgnoreCase(f[0]) || place.equalsIgnoreCase(f[1]) || place.equalsIgnoreCase(f[2]))) {
				found = f;
				break;
			}
		}
		if (found == null) {
			xml.append(data("problem_cause", ""));
		} else {
			int tempF = Integer.parseInt(found[4]);
			xml.append("<forecast_information>").append(data("city", found[2])).append(data("postal_code", place))
					.append(data("forecast_date", LocalDate.now().toString())).append(data("unit_system", "US"))
					.append("</forecast_information><current_conditions>").append(data("condition", found[3]))
					.append(data("temp_f", found[4])).append(data("temp_c", Long.toString(Math.round((tempF - 32) * 5 / 9.0))))
					.append(data("humidity", found[5])).append(data("icon", icon(found[3])))
					.append(data("wind_condition", found[6])).append("</current_conditions>");
			LocalDate day = LocalDate.now();
			for (String forecast : found[7].split(";")) {
				String[] d = forecast.split("/");
				xml.append("<forecast_conditions>")
						.append(data("day_of_week", day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US)))
						.append(data("low", d[1])).append(data("high", d[2])).append(data("icon", icon(d[0])))
						.append(data("condition", d[0])).append("</forecast_conditions>");
				day = day.plusDays(1);
			}
		}
		return xml.append("</weather></xml_api_reply>").toString();
	}

	private static String icon(String condition) {
		return "/ig/images/weather/" + condition.toLowerCase(Locale.US).replace(' ', '_') + ".gif";
	}

	private static String data(String tag, String value) {
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
		return "<" + tag + " data=\"" + escaped + "\"/>";
	}

	private static void reply(HttpExchange exchange, String xml) throws IOException {
		byte[] body = xml.getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
