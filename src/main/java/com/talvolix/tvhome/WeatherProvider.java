/*
 * Defines an asynchronous weather lookup in which request starts the work and Callback later
 * receives either a WeatherData snapshot or an error message.
 */
package com.talvolix.tvhome;

public interface WeatherProvider {
  void request(Callback callback);

  final class WeatherData {
    public final String city;
    public final String condition;
    public final int temperatureC;
    public final int humidity;

    public WeatherData(String city, String condition, int temperatureC, int humidity) {
      this.city = city;
      this.condition = condition;
      this.temperatureC = temperatureC;
      this.humidity = humidity;
    }
  }

  interface Callback {
    void onWeather(WeatherData data);
    void onError(String message);
  }
}
