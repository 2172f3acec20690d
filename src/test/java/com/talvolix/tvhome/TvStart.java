package com.talvolix.tvhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: Robolectric stands in for the TV, and this does the host's part and no more. With
 * the weather stand-in (stubs/) answering from its shipped places, it installs a few launchable
 * apps, copies -Dfiles (a folder) into the TV's storage, creates MainActivity as Android does,
 * presses the remote keys named in -Dkeys (KeyEvent KEYCODE_ names; TAP:x,y taps the screen and
 * WAIT:s leaves the TV idle s seconds), allows the storage request as a user would, then writes
 * the screen to a PNG and prints the activities that the app started.
 *   mvn -q test -Dtest=TvStart -Dkeys="DPAD_UP DPAD_CENTER" [-Dfiles=DIR]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvStart extends TvTest {
  /** Package, label and launcher category of the apps the TV has installed. */
  static final String[][] APPS = {
      {"com.example.video", "Video", Intent.CATEGORY_LEANBACK_LAUNCHER},
      {"com.example.music", "Music", Intent.CATEGORY_LEANBACK_LAUNCHER},
      {"com.example.browser", "Browser", Intent.CATEGORY_LAUNCHER},
      {"com.example.gallery", "Gallery", Intent.CATEGORY_LAUNCHER},
      {"com.example.news", "News", Intent.CATEGORY_LEANBACK_LAUNCHER},
      {"com.example.games", "Games", Intent.CATEGORY_LAUNCHER}};

  private ShadowActivity.PermissionsRequest answered;

  @Test public void run() throws Exception {
    for (String[] app : APPS) installApp(app[0], app[1], app[2]);
    String files = System.getProperty("files");
    Path storage = Environment.getExternalStorageDirectory().toPath();
    if (files != null) copy(Paths.get(files), storage);
    MainActivity tv = start().get();
    // The TV's first seconds: the startup storage check asks, the user allows, the notice ends.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    allowStorage(tv);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
      if (key.isEmpty()) continue;
      if (key.startsWith("TAP:")) {
        String[] point = key.substring(4).split(",");
        tap(tv, Float.parseFloat(point[0]), Float.parseFloat(point[1]));
      } else if (key.startsWith("WAIT:")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(key.substring(5))));
      else press(tv, key);
      allowStorage(tv);
    }
    File png = new File("target/screen.png").getAbsoluteFile();
    try (OutputStream out = new FileOutputStream(png)) {
      screen(tv).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen: " + png);
    // Robolectric hands the started activities back newest first.
    ArrayList<Intent> started = new ArrayList<>();
    for (Intent next; (next = shadowOf(tv).getNextStartedActivity()) != null;) started.add(0, next);
    for (Intent intent : started) {
      System.out.println("started: " + intent.getAction() + " " + intent.getComponent() + " " + intent.getData() + " " + intent.getType());
    }
    if (files != null) {
      try (Stream<Path> tree = Files.walk(storage)) {
        tree.forEach(path -> System.out.println("storage: " + path));
      }
    }
  }

  /** Answers a new storage request as a user who allows it. */
  private void allowStorage(Activity tv) throws InterruptedException {
    ShadowActivity.PermissionsRequest request = shadowOf(tv).getLastRequestedPermission();
    if (request == null || request == answered) return;
    answered = request;
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    tv.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    settle();
  }

  /** The content view drawn into a 1280x720 bitmap. */
  private static Bitmap screen(Activity tv) {
    View content = tv.findViewById(android.R.id.content);
    Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
    content.draw(new Canvas(bitmap));
    return bitmap;
  }

  private static void copy(Path from, Path to) throws Exception {
    try (Stream<Path> tree = Files.walk(from)) {
      for (Path path : (Iterable<Path>) tree::iterator) {
        Path target = to.resolve(from.relativize(path).toString());
        if (Files.isDirectory(path)) Files.createDirectories(target);
        else Files.copy(path, target);
      }
    }
  }
}
