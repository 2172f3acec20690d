/*
 * Drives the weather feature end to end against the stub that TvTest starts before each test,
 * serving the places this class writes. The tests cover typing or requesting a city, falling back
 * on failed requests, showing the cached reading at the next start, switching units, naming
 * conditions and moving on the city picker grid. Each test starts MainActivity, sends keys or
 * calls requestWeather, then settles so the stub's answers are posted back. It then reads
 * HomeSurface fields or shared preferences through reflection.
 */
package com.talvolix.tvhome;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WeatherTest extends TvTest {
  /**
   * Written to a fresh temp file before the stub starts; the last four places exist so each symbol
   * code in the condition test has a place of its own.
   */
  @Override protected Path places() throws Exception {
    Path places = Files.createTempFile("places", ".csv");
    Files.write(places, List.of(
        "Beijing,39.9042,116.4074,3.4,31,clearsky_day",
        "Shanghai,31.2304,121.4737,12.4,70,lightrain",
        "Oslo,59.9139,10.7522,-3.2,80,heavysnow",
        "Storm,10,10,20,90,rainandthunder",
        "Sleety,20,20,1,90,lightsleet",
        "Patchy,30,30,15,50,partlycloudy_day"));
    return places;
  }

  /** Home → UP → home settings → weather → city row. */
  private static void openCityPicker(MainActivity tv) throws Exception {
    // Each press settles before the next, so every key acts on the screen the previous key opened.
    press(tv, "DPAD_UP", "DPAD_CENTER", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER");
  }

  @Test public void typedCityShowsItsReadingOnHomeAndInTheCache() throws Exception {
    MainActivity tv = start().get();
    openCityPicker(tv);
    HomeSurface home = home(tv);
    assertEquals(4, field(home, "state"));
    // DEL twice clears what the input held, the letters type SHANGHAI, CENTER submits, and two
    // BACKs return to home, where state goes from 4 back to 0.
    press(tv, "DEL", "DEL", "S", "H", "A", "N", "G", "H", "A", "I", "DPAD_CENTER", "BACK", "BACK");
    assertEquals(0, field(home, "state"));
    assertEquals("上海", field(home, "city"));
    // The stub's 12.4 shows as 12.
    assertEquals(12, field(home, "temperatureC"));
    assertEquals("小雨", field(home, "condition"));
    SharedPreferences cache = tv.getSharedPreferences("weather_cache", Context.MODE_PRIVATE);
    assertEquals("上海", cache.getString("city", null));
    assertEquals(12, cache.getInt("temperature", 0));
    assertEquals(70, cache.getInt("humidity", 0));
    assertEquals("小雨", cache.getString("condition", null));
    // The surface preference keeps the typed text in lower case, while home and the cache keep 上海.
    assertEquals("shanghai", tv.getSharedPreferences("surface_state", Context.MODE_PRIVATE).getString("weather_city", null));
  }

  @Test public void cityOutsideTheTableIsFoundBySearchAndKeepsItsTypedName() throws Exception {
    MainActivity tv = start().get();
    // Spaces are trimmed, the shown name stays as typed rather than the stub's Oslo, and -3.2
    // shows as -3.
    tv.requestWeather("  oslo ");
    settle();
    assertEquals("oslo", field(home(tv), "city"));
    assertEquals(-3, field(home(tv), "temperatureC"));
    assertEquals("大雪", field(home(tv), "condition"));
  }

  @Test public void unknownCityAndHttpErrorEndInTheNoticeAndKeepTheWeather() throws Exception {
    MainActivity tv = start().get();
    HomeSurface home = home(tv);
    // Atlantis is not among the places, so the search answers [] and the Beijing reading stays
    // under the notice.
    tv.requestWeather("Atlantis");
    settle();
    assertEquals("天气网络暂不可用，已显示最近数据", field(home, "notice"));
    assertEquals("北京", field(home, "city"));
    assertEquals(3, field(home, "temperatureC"));
    // The property is set again before every test, so this change lasts only here; with the added
    // prefix no context of the stub matches and the forecast request gets 404.
    System.setProperty("tvhome.metno.url", System.getProperty("tvhome.metno.url") + "/missing");
    tv.requestWeather("Shanghai");
    settle();
    assertEquals("天气网络暂不可用，已显示最近数据", field(home, "notice"));
    assertEquals("北京", field(home, "city"));
    assertEquals(3, field(home, "temperatureC"));
  }

  @Test public void cachedReadingShowsAtTheNextStartBeforeAnyAnswer() throws Exception {
    start();
    // With the stub stopped, the next start's request fails, so only the cache can supply 3 °C,
    // and the notice appears once settled.
    weather.stop(0);
    MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The built-in reading is 12 °C; the cache holds Beijing's 3 °C from the first start.
    assertEquals(3, field(home(next), "temperatureC"));
    assertEquals("晴", field(home(next), "condition"));
    settle();
    assertEquals("天气网络暂不可用，已显示最近数据", field(home(next), "notice"));
    assertEquals(3, field(home(next), "temperatureC"));
  }

  @Test public void fahrenheitChangesOnlyTheShownUnit() throws Exception {
    MainActivity tv = start().get();
    tv.requestWeather("上海");
    settle();
    HomeSurface home = home(tv);
    assertEquals("12", call(home, "displayTemperature"));
    // Settings → weather → unit row.
    press(tv, "DPAD_UP", "DPAD_CENTER", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
    // 12 °C converts to 53.6 and the stub's 12.4 to 54.3, so both show as 54, while the cache
    // still holds 12.
    assertEquals("54", call(home, "displayTemperature"));
    assertEquals(12, tv.getSharedPreferences("weather_cache", Context.MODE_PRIVATE).getInt("temperature", 0));
    press(tv, "DPAD_CENTER");
    assertEquals("12", call(home, "displayTemperature"));
  }

  @Test public void conditionsAreNamedByTheirMostSpecificWord() throws Exception {
    List<String> names = new ArrayList<>();
    // Conditions and error messages share one list, so a failed request puts its message in that
    // city's place and breaks the expected order.
    WeatherProvider.Callback collect = new WeatherProvider.Callback() {
      @Override public void onWeather(WeatherProvider.WeatherData data) { names.add(data.condition); }
      @Override public void onError(String message) { names.add(message); }
    };
    // Settling after each request keeps one answer per city, in the order asked.
    for (String city : new String[] {"Storm", "Sleety", "Patchy", "Beijing"}) {
      new MetNorwayWeatherProvider(city).request(collect);
      settle();
    }
    assertEquals(List.of("雷雨", "雨夹雪", "多云", "晴"), names);
  }

  @Test public void cityPickerKeysMoveOnTheSixColumnGrid() throws Exception {
    MainActivity tv = start().get();
    openCityPicker(tv);
    HomeSurface home = home(tv);
    assertEquals(0, field(home, "selected"));
    // Six columns: DOWN adds 6, LEFT at column 0 stays put, then RIGHT and UP give 1.
    press(tv, "DPAD_DOWN");
    assertEquals(6, field(home, "selected"));
    assertEquals("武汉", field(home, "cityInput"));
    press(tv, "DPAD_LEFT");
    assertEquals(6, field(home, "selected"));
    press(tv, "DPAD_RIGHT", "DPAD_UP");
    assertEquals(1, field(home, "selected"));
    // From 1, DOWN gives 7 and 13; the third would reach 19, yet the test expects the selection to
    // stop at 17.
    press(tv, "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
    assertEquals(17, field(home, "selected"));
    assertEquals("澳门", field(home, "cityInput"));
  }
}
