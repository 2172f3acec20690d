/*
 * Robolectric tests of the launcher's home screen, driven by remote keys, taps and idle time.
 * Before each test, fourteen apps are installed with labels in reverse of their package order, so
 * every test can predict names and positions. Each test checks HomeSurface's private fields by
 * reflection, together with saved preferences, enabled components and started intents. The tests
 * cover home slots, the all-apps pages, the home settings tiles, the screensaver and wallpaper,
 * language, lock mode and refreshing the app list.
 */
package com.talvolix.tvhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics give decoded bitmaps real pixels, which the wallpaper test compares.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends TvTest {
  /** Fourteen apps, more than a page of 12: seven in each launcher category. */
  @Before public void installApps() {
    for (int i = 0; i < 14; i++) {
      // Letters run a to n while labels run N to A, so appa is App N and appk (i = 10) is App D;
      // even indices are LAUNCHER and odd ones LEANBACK_LAUNCHER.
      installApp("com.example.app" + (char) ('a' + i), "App " + (char) ('N' - i),
          i % 2 == 0 ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_LEANBACK_LAUNCHER);
    }
  }

  private static List<String> labels(HomeSurface home) throws Exception {
    List<String> labels = new ArrayList<>();
    PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
    // These are the labels of HomeSurface's private apps list, in display order.
    for (Object app : (List<?>) field(home, "apps")) labels.add(((ResolveInfo) app).loadLabel(manager).toString());
    return labels;
  }

  /** Home → UP → home settings, then the keys that reach one tile. */
  private static void openSetting(MainActivity tv, String... keys) throws Exception {
    // UP and OK open home settings; the given keys then move to a tile, and the last OK opens it.
    press(tv, "DPAD_UP", "DPAD_CENTER");
    press(tv, keys);
    press(tv, "DPAD_CENTER");
  }

  @Test public void slotIsFilledFromTheListKeptAndLaunchedThenCleared() throws Exception {
    MainActivity tv = start().get();
    HomeSurface home = home(tv);
    // Two RIGHTs reach slot 2, and OK on an empty slot opens the app list (state 1) to pick from.
    press(tv, "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
    assertEquals(1, field(home, "state"));
    // The fourth app of the list ("App D") into slot 2; focus comes back to that slot.
    press(tv, "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
    assertEquals(0, field(home, "state"));
    assertEquals(2, field(home, "selected"));
    // The slot is saved as a flattened package/class component under a key of its own.
    assertEquals("com.example.appk/com.example.appk.MainActivity",
        tv.getSharedPreferences("home_slots", Context.MODE_PRIVATE).getString("slot_2_component", null));

    // A fresh activity reads the saved slot back, so the choice outlives the activity.
    MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
    HomeSurface again = home(restarted);
    assertEquals("com.example.appk", ((ResolveInfo[]) field(again, "slots"))[2].activityInfo.packageName);
    press(restarted, "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
    assertEquals(new ComponentName("com.example.appk", "com.example.appk.MainActivity"), shadowOf(restarted).getNextStartedActivity().getComponent());
    // MENU's second entry clears the slot in memory and removes its key from the preferences.
    press(restarted, "MENU", "DPAD_DOWN", "DPAD_CENTER");
    assertNull(((ResolveInfo[]) field(again, "slots"))[2]);
    assertFalse(restarted.getSharedPreferences("home_slots", Context.MODE_PRIVATE).contains("slot_2_component"));
  }

  @Test public void allAppsListsBothCategoriesByLabelPagesAndLaunches() throws Exception {
    MainActivity tv = start().get();
    HomeSurface home = home(tv);
    press(tv, "DPAD_DOWN");
    assertEquals(1, field(home, "state"));
    // Both categories are merged and sorted by label, the reverse of install order.
    assertEquals(List.of("App A", "App B", "App C", "App D", "App E", "App F", "App G", "App H", "App I", "App J",
        "App K", "App L", "App M", "App N"), labels(home));
    // Twelve apps fill page 0, leaving App M and App N for page 1; four RIGHTs end on page 1,
    // position 0.
    press(tv, "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
    assertEquals(1, field(home, "page"));
    assertEquals(0, field(home, "selected"));
    // Position 1 of page 1 is index 12 + 1 = 13, which is App N.
    press(tv, "DPAD_RIGHT", "DPAD_CENTER");
    // "App N" is the first app installed, com.example.appa.
    assertEquals(new ComponentName("com.example.appa", "com.example.appa.MainActivity"), shadowOf(tv).getNextStartedActivity().getComponent());
  }

  @Test public void uninstallAsksTheSystemAndRefusesThisApp() throws Exception {
    MainActivity tv = start().get();
    // All apps opens on App A, com.example.appn; MENU's first entry asks the system to uninstall
    // it.
    press(tv, "DPAD_DOWN", "MENU", "DPAD_CENTER");
    Intent uninstall = shadowOf(tv).getNextStartedActivity();
    assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
    assertEquals("package:com.example.appn", uninstall.getDataString());
    // For its own package the launcher starts nothing and shows a refusal notice.
    tv.uninstallApp("com.talvolix.tvhome");
    assertNull(shadowOf(tv).getNextStartedActivity());
    assertEquals("无法卸载此应用", field(home(tv), "notice"));
  }

  @Test public void quickActionsOpenTheirSettings() throws Exception {
    MainActivity tv = start().get();
    HomeSurface home = home(tv);
    // UP enters the quick-action row, and four LEFTs reach its first action, Wi-Fi settings.
    press(tv, "DPAD_UP", "DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT", "DPAD_CENTER");
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(tv).getNextStartedActivity().getAction());
    // Each later UP and RIGHT moves one action along, so the row's focus is kept between visits.
    press(tv, "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER");
    // Seven of the fourteen are in the LAUNCHER category, which the cleanup asks.
    assertEquals("已向 7 个应用发送后台清理请求", field(home, "notice"));
    press(tv, "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER");
    assertEquals("android.settings.TV_INPUT_SETTINGS", shadowOf(tv).getNextStartedActivity().getAction());
    press(tv, "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER");
    assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(tv).getNextStartedActivity().getAction());
    press(tv, "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER");
    // The last action opens the file manager; storage is not granted here, so it waits in state 2.
    assertEquals(2, field(home, "state"));
  }

  @Test public void defaultLauncherRequestsTheHomeRoleElseOpensHomeSettings() throws Exception {
    MainActivity tv = start().get();
    openSetting(tv);
    // The first tile falls back to the system home settings when the home role is not available.
    assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(tv).getNextStartedActivity().getAction());
    shadowOf(tv.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
    // With the role available, OK asks RoleManager for it using request code 40.
    press(tv, "DPAD_CENTER");
    ShadowActivity.IntentForResult request = shadowOf(tv).getNextStartedActivityForResult();
    assertEquals(40, request.requestCode);
    assertEquals(RoleManager.ROLE_HOME, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
  }

  @Test public void bootStartsTheLauncherOnlyWhenTheSettingIsOn() throws Exception {
    MainActivity tv = start().get();
    // Tile 2 toggles start at boot, and the first OK turns it on.
    openSetting(tv, "DPAD_RIGHT");
    assertTrue(tv.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("autostart", false));
    // BootReceiver starts the activity from the application context, so the start is read from the
    // application and carries NEW_TASK.
    tv.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    settle();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(new ComponentName(tv, MainActivity.class), started.getComponent());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // A second OK on the same tile turns the setting off, after which a boot starts nothing.
    press(tv, "DPAD_CENTER");
    assertFalse(tv.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("autostart", true));
    tv.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    settle();
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  @Test public void meetingCastAndAboutTiles() throws Exception {
    MainActivity tv = start().get();
    // Three DOWNs reach the meeting cast tile, which starts an activity in a separate package.
    openSetting(tv, "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
    assertEquals(new ComponentName("com.talvolix.tvcast", "com.talvolix.tvcast.CastActivity"), shadowOf(tv).getNextStartedActivity().getComponent());
    // Tile 10 focused, the back circle tapped: home focuses slot 0, where OK picks an app.
    HomeSurface home = home(tv);
    press(tv, "DPAD_RIGHT");
    tap(tv, 40, 40);
    press(tv, "DPAD_CENTER");
    // OK on slot 0 opened the app picker for that slot.
    assertEquals(0, field(home, "slotTarget"));
    press(tv, "BACK");
    // The tile after cast is About (state 12), which reports the app's version name.
    openSetting(tv, "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT");
    assertEquals(12, field(home, "state"));
    assertEquals("1.0.0", call(home, "appVersionName"));
  }

  @Test public void iconCountsShapeHomeAndTheAppPages() throws Exception {
    MainActivity tv = start().get();
    HomeSurface home = home(tv);
    // Tile 8: ten home slots in two rows that DOWN and UP move between.
    openSetting(tv, "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT");
    // DOWN and CENTER pick the second count, ten, and BACK returns home.
    press(tv, "DPAD_DOWN", "DPAD_CENTER", "BACK");
    assertEquals(10, field(home, "homeIconCount"));
    // With five slots in a row, DOWN from slot 1 lands on slot 6, and UP goes back.
    press(tv, "DPAD_RIGHT", "DPAD_DOWN");
    assertEquals(6, field(home, "selected"));
    press(tv, "DPAD_UP");
    assertEquals(1, field(home, "selected"));
    // Tile 11: 20 a page, then 12 a page.
    openSetting(tv, "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT");
    // UP and CENTER pick 20 a page; back home, the first DOWN only moves to the second row of
    // slots, and the second DOWN opens all apps.
    press(tv, "DPAD_UP", "DPAD_CENTER", "BACK", "DPAD_DOWN", "DPAD_DOWN");
    assertEquals(1, field(home, "state"));
    // At 20 a page all 14 apps share page 0, so moving on stays there.
    press(tv, "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT");
    assertEquals(0, field(home, "page"));
    assertEquals(11, field(home, "selected"));
    press(tv, "BACK");
    openSetting(tv, "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT");
    // Back at 12 a page the same list splits in two, and the DOWNs reach page 1.
    press(tv, "DPAD_DOWN", "DPAD_CENTER", "BACK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
    assertEquals(12, field(home, "appPageIconCount"));
    assertEquals(1, field(home, "page"));
  }

  @Test public void screensaverPreviewsStartsWhenIdleAndCanBeTurnedOff() throws Exception {
    MainActivity tv = start().get();
    HomeSurface home = home(tv);
    // Settings → screensaver → starfield: its preview at once, BACK home.
    openSetting(tv, "DPAD_DOWN");
    // The first choice, starfield, shows its preview at once in state 11.
    press(tv, "DPAD_CENTER");
    assertEquals(11, field(home, "state"));
    press(tv, "BACK");
    assertEquals(0, field(home, "state"));
    // Over a minute of idling on home starts the chosen screensaver.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertEquals(11, field(home, "state"));
    press(tv, "BACK");
    // Settings → screensaver → "off".
    openSetting(tv, "DPAD_DOWN");
    press(tv, "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
    // Off is the fourth choice and is stored as 3.
    assertEquals(3, tv.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("saver", 0));
    // A key on home would arm the countdown again, were a screensaver chosen.
    press(tv, "BACK", "BACK", "DPAD_LEFT");
    assertEquals(0, field(home, "state"));
    // With the screensaver off, the same idle time leaves home showing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertEquals(0, field(home, "state"));
  }

  @Test public void chosenWallpaperIsKeptAndShown() throws Exception {
    MainActivity tv = start().get();
    HomeSurface home = home(tv);
    openSetting(tv, "DPAD_RIGHT", "DPAD_DOWN");
    // RIGHT and CENTER pick the second wallpaper, lake reflection, which is saved by resource id
    // before home shows again.
    press(tv, "DPAD_RIGHT", "DPAD_CENTER");
    assertEquals(0, field(home, "state"));
    assertEquals(R.drawable.lake_reflection, tv.getSharedPreferences("surface_state", Context.MODE_PRIVATE).getInt("wallpaper", 0));
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    int lake = BitmapFactory.decodeResource(tv.getResources(), R.drawable.lake_reflection, options).getPixel(0, 0);
    int snow = BitmapFactory.decodeResource(tv.getResources(), R.drawable.snow_mountain_sky, options).getPixel(0, 0);
    // The two images differ at (0, 0), so a matching pixel proves which one is the background.
    assertNotEquals(lake, snow);
    assertEquals(lake, ((Bitmap) field(home, "background")).getPixel(0, 0));
  }

  @Test public void languageSwitchesTheTextAndTheLauncherEntry() throws Exception {
    MainActivity tv = start().get();
    HomeSurface home = home(tv);
    PackageManager manager = tv.getPackageManager();
    ComponentName chinese = new ComponentName(tv, "com.talvolix.tvhome.ChineseLauncher");
    ComponentName english = new ComponentName(tv, "com.talvolix.tvhome.EnglishLauncher");
    // Settings → language → 中文.
    openSetting(tv, "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT");
    // Choosing 中文 switches the text and enables the Chinese launcher entry while disabling the
    // English one.
    press(tv, "DPAD_DOWN", "DPAD_CENTER");
    assertEquals("全部应用", call(home, "ui", "全部应用"));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, manager.getComponentEnabledSetting(chinese));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, manager.getComponentEnabledSetting(english));
    // The English row, tapped.
    press(tv, "DPAD_CENTER");
    // OK reopens the language choice, and the tap on the English row swaps the text and both
    // entries back.
    tap(tv, 600, 400);
    assertEquals("All apps", call(home, "ui", "全部应用"));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, manager.getComponentEnabledSetting(chinese));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, manager.getComponentEnabledSetting(english));
  }

  @Test public void lockModeNeedsTheDeviceOwner() throws Exception {
    MainActivity tv = start().get();
    // Lock task needs the app to be device owner; until it is, the user only sees a notice.
    tv.startLockMode();
    assertEquals("需先配置设备所有者", field(home(tv), "notice"));
    assertFalse(shadowOf(tv).isLockTask());
    shadowOf(tv.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(tv, MainActivity.class));
    tv.startLockMode();
    assertTrue(shadowOf(tv).isLockTask());
  }

  @Test public void refreshKeepsPageAndFocusOnAppsThatRemain() throws Exception {
    MainActivity tv = start().get();
    HomeSurface home = home(tv);
    // The first DOWN opens all apps, and three more DOWNs plus a RIGHT end on page 1, position 1.
    press(tv, "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT");
    assertEquals(1, field(home, "page"));
    assertEquals(1, field(home, "selected"));
    for (char c = 'a'; c <= 'd'; c++) shadowOf(tv.getPackageManager()).deletePackage("com.example.app" + c);
    // Removing four apps leaves 10, one page only, so the page falls back to 0 while position 1
    // still exists and is kept.
    home.refreshInstalledApps();
    assertEquals(0, field(home, "page"));
    assertEquals(1, field(home, "selected"));
    for (char c = 'e'; c <= 'n'; c++) shadowOf(tv.getPackageManager()).deletePackage("com.example.app" + c);
    // With every app gone, page and selection both fall back to 0.
    home.refreshInstalledApps();
    assertEquals(0, field(home, "page"));
    assertEquals(0, field(home, "selected"));
  }
}
