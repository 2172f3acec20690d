/*
 * Fetches current weather for a city from the MET Norway location forecast service and reports it
 * through a WeatherProvider callback. The name is first looked up in a static coordinate table,
 * and on a miss it is geocoded through Nominatim. request runs both network steps on AsyncTask's
 * thread pool, wraps the outcome in a Result, and hands it to the callback on the main thread. The
 * first forecast entry's temperature, humidity and symbol code become a WeatherData, with the
 * symbol code mapped to a display label by conditionName.
 */
package com.talvolix.tvhome;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MetNorwayWeatherProvider implements WeatherProvider {
  /**
   * Shared by all instances and filled once by the static block at the end of the class, with two
   * keys per city.
   */
  private static final Map<String, City> CITIES = new HashMap<String, City>();
  private final String cityName;

  public MetNorwayWeatherProvider(String cityName) {
    // A null name falls back to a fixed default that is itself a key in CITIES. Other names are
    // trimmed, so " Beijing " later resolves.
    this.cityName = cityName == null ? "\u5317\u4eac" : cityName.trim();
  }

  // Registers the city under both its English key and its Chinese name.
  private static void add(String key, String zh, double lat, double lon) {
    City city = new City(zh, lat, lon);
    CITIES.put(key, city);
    CITIES.put(zh, city);
  }

  private City resolve() {
    // Lowercasing lets "Beijing" or "HONG KONG" match the English keys. Returns null for any name
    // not in the table.
    return CITIES.get(cityName.toLowerCase(Locale.US));
  }

  /**
   * Returns at once, and exactly one of onWeather or onError is called later.
   */
  @Override public void request(final Callback callback) {
    new AsyncTask<Void, Void, Result>() {
      @Override protected Result doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
          City city = resolve();
          // On a table miss, geocode does a network lookup and yields null on a non-200 status or
          // no match.
          if (city == null) city = geocode(cityName);
          if (city == null) return Result.error("city not found");
          // Each service's base address is a system property, so a run can point it elsewhere.
          URL url = new URL(System.getProperty("tvhome.metno.url", "https://api.met.no") + "/weatherapi/locationforecast/2.0/compact?lat=" + city.lat + "&lon=" + city.lon);
          conn = (HttpURLConnection) url.openConnection();
          conn.setInstanceFollowRedirects(true);
          conn.setRequestProperty("User-Agent", "SuperHome/1.0 (com.talvolix.tvhome; contact: support@mail.example)");
          conn.setRequestProperty("Accept", "application/json");
          conn.setConnectTimeout(15000);
          conn.setReadTimeout(15000);
          if (conn.getResponseCode() != 200) return Result.error("MET Norway HTTP " + conn.getResponseCode());
          BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
          StringBuilder json = new StringBuilder();
          String line;
          while ((line = reader.readLine()) != null) json.append(line);
          reader.close();
          JSONObject root = new JSONObject(json.toString());
          // Only the first timeseries entry is used. A missing field or an empty array throws and
          // becomes an error result in the catch.
          JSONObject first = root.getJSONObject("properties").getJSONArray("timeseries").getJSONObject(0);
          JSONObject data = first.getJSONObject("data");
          JSONObject details = data.getJSONObject("instant").getJSONObject("details");
          // Prefers the one-hour summary over the six-hour one. If neither summary exists, the
          // code is empty and conditionName returns its fallback label.
          JSONObject next = data.optJSONObject("next_1_hours");
          if (next == null) next = data.optJSONObject("next_6_hours");
          String code = next == null ? "" : next.optJSONObject("summary") == null ? "" : next.optJSONObject("summary").optString("symbol_code", "");
          // Values are rounded, e.g. 21.6 becomes 22 and 21.4 becomes 21, and a missing value
          // becomes 0.
          WeatherData weather = new WeatherData(
              city.name,
              conditionName(code),
              (int) Math.round(details.optDouble("air_temperature", 0)),
              (int) Math.round(details.optDouble("relative_humidity", 0)));
          return Result.ok(weather);
        } catch (Exception e) {
          // A message-less exception gets a fixed text, so onError never receives null from this
          // method.
          return Result.error(e.getMessage() == null ? "weather request failed" : e.getMessage());
        } finally {
          // Runs on every path, including the early error returns.
          if (conn != null) conn.disconnect();
        }
      }

      @Override protected void onPostExecute(Result result) {
        // A Result carries either data or an error, so testing data picks the callback.
        if (result.data != null) callback.onWeather(result.data);
        else callback.onError(result.error);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Asks for at most one match and keeps the query itself as the city name.
   */
  private City geocode(String query) throws Exception {
    // Encoding lets spaces and non-ASCII names through, e.g. "hong kong" becomes "hong+kong".
    String encoded = URLEncoder.encode(query, "UTF-8");
    URL url = new URL(System.getProperty("tvhome.nominatim.url", "https://nominatim.openstreetmap.org") + "/search?format=jsonv2&limit=1&q=" + encoded);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestProperty("User-Agent", "SuperHome/1.0 (com.talvolix.tvhome; contact: support@mail.example)");
    conn.setConnectTimeout(12000);
    conn.setReadTimeout(12000);
    StringBuilder json = new StringBuilder();
    try {
      // A non-200 status counts as not found rather than as an error.
      if (conn.getResponseCode() != 200) return null;
      BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      String line;
      while ((line = reader.readLine()) != null) json.append(line);
      reader.close();
    } finally {
      // Also on an error status or a failed read, so the connection is not left open.
      conn.disconnect();
    }
    // Parsing happens after the disconnect because the whole body is already buffered. An empty
    // array means no match.
    JSONArray arr = new JSONArray(json.toString());
    if (arr.length() == 0) return null;
    JSONObject item = arr.getJSONObject(0);
    double lat = item.optDouble("lat", Double.NaN);
    double lon = item.optDouble("lon", Double.NaN);
    if (Double.isNaN(lat) || Double.isNaN(lon)) return null;
    return new City(query, lat, lon);
  }

  /**
   * Order matters because codes combine words. "rainandthunder" hits the thunder check first, and
   * "partlycloudy_day" must be tested before plain "cloudy". Within snow and rain, "heavy" wins
   * over "light".
   */
  private static String conditionName(String code) {
    // An empty code falls through every check to the final fallback label.
    code = code == null ? "" : code.toLowerCase(Locale.US);
    if (code.contains("thunder")) return "\u96f7\u96e8";
    if (code.contains("sleet")) return "\u96e8\u5939\u96ea";
    if (code.contains("snow")) return code.contains("heavy") ? "\u5927\u96ea" : "\u964d\u96ea";
    if (code.contains("rain")) return code.contains("heavy") ? "\u5927\u96e8" : code.contains("light") ? "\u5c0f\u96e8" : "\u6709\u96e8";
    if (code.contains("drizzle")) return "\u6bdb\u6bdb\u96e8";
    if (code.contains("fog")) return "\u96fe";
    if (code.contains("partlycloudy")) return "\u591a\u4e91";
    if (code.contains("cloudy")) return "\u9634";
    if (code.contains("fair")) return "\u6674\u95f4\u591a\u4e91";
    if (code.contains("clearsky")) return "\u6674";
    return "\u5929\u6c14\u5df2\u66f4\u65b0";
  }

  /**
   * Name shown in WeatherData: the table's Chinese name, or the raw query for geocoded cities.
   */
  private static final class City {
    final String name;
    final double lat;
    final double lon;
    City(String name, double lat, double lon) {
      this.name = name;
      this.lat = lat;
      this.lon = lon;
    }
  }

  /**
   * Moves one outcome from the background thread to onPostExecute. Each factory leaves the other
   * field null.
   */
  private static final class Result {
    final WeatherData data;
    final String error;
    private Result(WeatherData data, String error) {
      this.data = data;
      this.error = error;
    }
    static Result ok(WeatherData data) { return new Result(data, null); }
    static Result error(String error) { return new Result(null, error); }
  }

  static {
    // Must stay after the CITIES initializer, because static initializers run in source order and
    // add needs the map to exist.
    add("beijing", "\u5317\u4eac", 39.9042, 116.4074);
    add("shanghai", "\u4e0a\u6d77", 31.2304, 121.4737);
    add("guangzhou", "\u5e7f\u5dde", 23.1291, 113.2644);
    add("shenzhen", "\u6df1\u5733", 22.5431, 114.0579);
    add("chengdu", "\u6210\u90fd", 30.5728, 104.0668);
    add("chongqing", "\u91cd\u5e86", 29.5630, 106.5516);
    add("wuhan", "\u6b66\u6c49", 30.5928, 114.3055);
    add("xian", "\u897f\u5b89", 34.3416, 108.9398);
    add("hangzhou", "\u676d\u5dde", 30.2741, 120.1551);
    add("nanjing", "\u5357\u4eac", 32.0603, 118.7969);
    add("tianjin", "\u5929\u6d25", 39.3434, 117.3616);
    add("qingdao", "\u9752\u5c9b", 36.0671, 120.3826);
    add("shenyang", "\u6c88\u9633", 41.8057, 123.4315);
    add("harbin", "\u54c8\u5c14\u6ee8", 45.8038, 126.5349);
    add("kunming", "\u6606\u660e", 25.0389, 102.7183);
    add("xiamen", "\u53a6\u95e8", 24.4798, 118.0894);
    add("hong kong", "\u9999\u6e2f", 22.3193, 114.1694);
    add("macau", "\u6fb3\u95e8", 22.1987, 113.5439);
  }
}
