package com.talvolix.tvhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import weather.WeatherStub;

/**
 * What the start and the tests share: the TV screen, the weather stand-in that the app is pointed
 * at (so no run reaches the real services), installed apps, the remote's keys, and a look at the
 * app's private fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
public abstract class TvTest {
  protected HttpServer weather;

  /** The places the weather stand-in answers from. */
  protected Path places() throws Exception {
    return Paths.get("stubs/weather/places.csv");
  }

  @Before public void startWeather() throws Exception {
    weather = WeatherStub.start(0, places());
    System.setProperty("tvhome.metno.url", WeatherStub.address(weather));
    System.setProperty("tvhome.nominatim.url", WeatherStub.address(weather));
  }

  @After public void stopWeather() {
    weather.stop(0);
  }

  /** MainActivity created as Android does it, with its first weather answer in. */
  static ActivityController<MainActivity> start() throws Exception {
    ActivityController<MainActivity> tv = Robolectric.buildActivity(MainActivity.class).setup();
    settle();
    return tv;
  }

  static HomeSurface home(Activity tv) throws Exception {
    return (HomeSurface) field(tv, "home");
  }

  /** Adds a launchable activity to the package manager, as an installed app has it. */
  static void installApp(String packageName, String label, String category) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.nonLocalizedLabel = label;
    PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
    shadowOf(manager).installPackage(info);
    ComponentName activity = new ComponentName(packageName, packageName + ".MainActivity");
    shadowOf(manager).addActivityIfNotPresent(activity);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(category);
    shadowOf(manager).addIntentFilterForActivity(activity, filter);
  }

  /** Sends remote keys (KEYCODE_ names without the prefix) down and up, settling after each. */
  static void press(Activity tv, String... keys) throws Exception {
    for (String key : keys) {
      int code = KeyEvent.class.getField("KEYCODE_" + key).getInt(null);
      tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
      settle();
    }
  }

  /** A finger down and up at one point of the screen, through the activity as the TV sends it. */
  static void tap(Activity tv, float x, float y) throws InterruptedException {
    long now = SystemClock.uptimeMillis();
    tv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    tv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    settle();
  }

  /**
   * Runs what the main looper has due and waits for the background work (weather requests,
   * wallpaper decoding) whose results are posted back to it.
   */
  static void settle() throws InterruptedException {
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    for (int round = 0; round < 500; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (round >= 5 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) break;
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A private method of the app's code, by name, for the tests to read what a screen shows. */
  static Object call(Object owner, String name, Object... args) throws Exception {
    for (java.lang.reflect.Method method : owner.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        return method.invoke(owner, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** A private field of the app's code, for the tests to read what a screen holds. */
  static Object field(Object owner, String name) throws Exception {
    java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
