/*
 * Stand-in, for runs and tests on a machine without internet, for the two outside services that
 * MetNorwayWeatherProvider asks: Nominatim search and MET Norway Locationforecast 2.0 (compact).
 * It serves only what the provider calls, on 127.0.0.1, and computes every answer from a data file
 * of places, one "name,lat,lon,air_temperature,relative_humidity,symbol_code" a line:
 *   /search?q=NAME          the place of that name (case-insensitive) as [{"lat":"…","lon":"…"}],
 *                           or [] for an unknown name;
 *   /weatherapi/locationforecast/2.0/compact?lat=…&lon=…
 *                           the reading of the place nearest to lat/lon; HTTP 400 without them.
 * Point the app at it with -Dtvhome.metno.url and -Dtvhome.nominatim.url set to its address.
 *   java stubs/weather/WeatherStub.java stubs/weather/places.csv [port]
 */
package weather;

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
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class WeatherStub {
  private WeatherStub() {}

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 0, Paths.get(args[0]));
    System.out.println(address(server));
  }

  /** Serves the places of the data file on 127.0.0.1; port 0 takes a free one. */
  public static HttpServer start(int port, Path places) throws IOException {
    List<String[]> rows = new ArrayList<>();
    for (String line : Files.readAllLines(places, StandardCharsets.UTF_8)) {
      if (!line.isBlank() && !line.startsWith("#")) rows.add(line.trim().split("\\s*,\\s*"));
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/search", exchange -> {
      String name = String.valueOf(parameter(exchange, "q")).trim();
      String found = "";
      for (String[] row : rows) {
        if (row[0].equalsIgnoreCase(name)) {
          found = "{\"lat\":\"" + row[1] + "\",\"lon\":\"" + row[2] + "\"}";
          break;
        }
      }
      reply(exchange, 200, "[" + found + "]");
    });
    server.createContext("/weatherapi/locationforecast/2.0/compact", exchange -> {
      double lat, lon;
      try {
        lat = Double.parseDouble(parameter(exchange, "lat"));
        lon = Double.parseDouble(parameter(exchange, "lon"));
      } catch (RuntimeException e) {
        reply(exchange, 400, "{\"error\":\"lat and lon must be numbers\"}");
        return;
      }
      String[] nearest = null;
      double best = Double.MAX_VALUE;
      for (String[] row : rows) {
        double north = Double.parseDouble(row[1]) - lat;
        double east = (Double.parseDouble(row[2]) - lon) * Math.cos(Math.toRadians(lat));
        if (north * north + east * east < best) {
          best = north * north + east * east;
          nearest = row;
        }
      }
      reply(exchange, 200, "{\"type\":\"Feature\",\"properties\":{\"timeseries\":[{\"data\":{"
          + "\"instant\":{\"details\":{\"air_temperature\":" + nearest[3] + ",\"relative_humidity\":" + nearest[4] + "}},"
          + "\"next_1_hours\":{\"summary\":{\"symbol_code\":\"" + nearest[5] + "\"}}}}]}}");
    });
    server.start();
    return server;
  }

  public static String address(HttpServer server) {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private static String parameter(HttpExchange exchange, String name) {
    String query = exchange.getRequestURI().getRawQuery();
    if (query == null) return null;
    for (String pair : query.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0 && pair.substring(0, equals).equals(name)) {
        return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
      }
    }
    return null;
  }

  private static void reply(HttpExchange exchange, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
