/*
 * Robolectric tests that drive MainActivity with remote keys and check the result three ways:
 * HomeSurface's private fields, read by reflection; the files left on the emulated external
 * storage; and the intents the activity starts. fillStorage rebuilds the same small tree before
 * every test, so key paths such as "three DOWNs reach notes.txt" hold in each test. The file
 * manager and APK installer are reached through home settings by openTile. The install result is
 * delivered as the INSTALL_RESULT intent that installerReports builds from the session's status
 * sender.
 */
package com.talvolix.tvhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

public class FilesTest extends TvTest {
  /**
   * Granted to the application before a storage tile is opened; without them the tile stops in the
   * waiting state 2 and asks, as the storage-request test shows.
   */
  private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
  /**
   * The emulated external storage directory, where the file manager opens; expected files are
   * resolved against it.
   */
  private File root;

  /** The TV's storage: two folders (one with a file inside), a text file and an APK. */
  @Before public void fillStorage() throws Exception {
    root = Environment.getExternalStorageDirectory();
    new File(root, "photos").mkdirs();
    // Written after mkdirs so photos holds one entry, which the opened folder must list and the
    // folder delete must remove along with it.
    Files.write(new File(root, "photos/sunset.png").toPath(), new byte[] {1, 2, 3});
    new File(root, "movies").mkdirs();
    Files.write(new File(root, "notes.txt").toPath(), "hello tv".getBytes(StandardCharsets.UTF_8));
    // Two bytes are enough because the installer's verdict is played by installerReports, not
    // produced from this file.
    Files.write(new File(root, "App.apk").toPath(), new byte[] {'P', 'K'});
  }

  private static List<String> listed(HomeSurface home) throws Exception {
    List<String> names = new ArrayList<>();
    // The names come out in display order, so asserts compare plain strings.
    for (Object file : (List<?>) field(home, "files")) names.add(((File) file).getName());
    return names;
  }

  /** Home → UP → home settings → file manager (tile 5) or APK installer (tile 6). */
  private static void openTile(MainActivity tv, boolean apk) throws Exception {
    press(tv, "DPAD_UP", "DPAD_CENTER", "DPAD_DOWN");
    // From the tile the first three keys reach, one DOWN lands on the APK installer and two RIGHTs
    // on the file manager.
    press(tv, apk ? new String[] {"DPAD_DOWN"} : new String[] {"DPAD_RIGHT", "DPAD_RIGHT"});
    press(tv, "DPAD_CENTER");
  }

  @Test public void fileManagerBrowsesOpensRenamesAndDeletes() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    MainActivity tv = start().get();
    HomeSurface home = home(tv);
    openTile(tv, false);
    // State 7 is the open file manager, reached at once because storage is granted.
    assertEquals(7, field(home, "state"));
    // Folders come first, and each group is in name order; the file manager lists the APK as well
    // as the text file.
    assertEquals(List.of("movies", "photos", "App.apk", "notes.txt"), listed(home));
    // Focus starts on movies, so one DOWN reaches photos and OK opens it.
    press(tv, "DPAD_DOWN", "DPAD_CENTER");
    assertEquals(List.of("sunset.png"), listed(home));
    press(tv, "BACK");
    // BACK goes up to the parent folder, which is the root again.
    assertEquals(root, field(home, "currentDir"));

    press(tv, "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
    Intent view = shadowOf(tv).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The whole absolute path is encoded into one segment, slashes included, which is exactly what
    // FilesProvider reads back with getPathSegments().get(1).
    assertEquals(Uri.parse("content://com.talvolix.tvhome.files/file/" + Uri.encode(new File(root, "notes.txt").getAbsolutePath())), view.getData());
    // Derived from the txt extension by FilesProvider.getType through MimeTypeMap.
    assertEquals("text/plain", view.getType());
    // Without this grant the receiving app could not open the provider's URI.
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Reading through the resolver goes through FilesProvider.openFile, so this checks that the
    // URI reaches the real file's bytes.
    try (InputStream in = tv.getContentResolver().openInputStream(view.getData())) {
      assertEquals("hello tv", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    // MENU → rename: the on-screen "1" key, then the save key (40 is space, 42 saves).
    press(tv, "MENU", "DPAD_CENTER", "DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
    assertEquals("重命名成功", field(home, "notice"));
    // The editor starts from the current name, so one typed 1 turns notes.txt into notes.txt1.
    assertTrue(new File(root, "notes.txt1").exists());
    assertFalse(new File(root, "notes.txt").exists());

    // MENU → delete on the photos folder; the confirmation starts on cancel.
    press(tv, "DPAD_DOWN", "MENU", "DPAD_DOWN", "DPAD_CENTER", "DPAD_LEFT", "DPAD_CENTER");
    assertEquals("已删除", field(home, "notice"));
    // photos still held sunset.png, so the delete removed a non-empty folder together with its
    // contents.
    assertFalse(new File(root, "photos").exists());
    // The list is reloaded after the delete and shows the renamed file under its new name.
    assertEquals(List.of("movies", "App.apk", "notes.txt1"), listed(home));
  }

  @Test public void apkInstallerCommitsASessionAndShowsItsResult() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    ActivityController<MainActivity> controller = start();
    MainActivity tv = controller.get();
    HomeSurface home = home(tv);
    openTile(tv, true);
    // The installer lists folders and .apk files only, so notes.txt is left out and App.apk is
    // third; two DOWNs and OK pick it.
    assertEquals(List.of("movies", "photos", "App.apk"), listed(home));
    press(tv, "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
    // Committing only hands the APK to the system; the outcome arrives later as an INSTALL_RESULT
    // intent.
    assertEquals("已提交安装", field(home, "notice"));

    PackageInstaller installer = tv.getPackageManager().getPackageInstaller();
    // The commit above created the only session, so index 0 is that session.
    int session = installer.getAllSessions().get(0).getSessionId();
    installerReports(controller, session, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    assertEquals("安装成功", field(home, "notice"));
    installerReports(controller, session, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK"));
    // A failure shows the installer's status message after the full-width colon.
    assertEquals("安装失败：INSTALL_FAILED_INVALID_APK", field(home, "notice"));
  }

  /**
   * Plays the installer: fills the status into the IntentSender that the session was committed
   * with and hands the INSTALL_RESULT intent that it starts to the running activity.
   */
  private static void installerReports(ActivityController<MainActivity> controller, int session, Intent fillIn) throws Exception {
    MainActivity tv = controller.get();
    // Robolectric keeps the status IntentSender in a private field of the session's shadow;
    // sending it with the fill-in merges the status extras into the intent it was made from.
    PackageInstaller.Session committed = tv.getPackageManager().getPackageInstaller().openSession(session);
    ((IntentSender) field(Shadow.extract(committed), "statusReceiver")).sendIntent(tv, 0, fillIn, null, null);
    // The sender starts an activity rather than calling it, so the intent is taken from the
    // started list and handed to the running activity with newIntent.
    Intent started = shadowOf(tv).getNextStartedActivity();
    assertEquals("com.talvolix.tvhome.INSTALL_RESULT", started.getAction());
    controller.newIntent(started);
    settle();
  }

  @Test public void storageRequestOpensTheWaitingViewOrTheAppsSettings() throws Exception {
    MainActivity tv = start().get();
    HomeSurface home = home(tv);
    openTile(tv, false);
    // Without permission the tile waits in state 2 and asks for both permissions with request code
    // 80.
    assertEquals(2, field(home, "state"));
    assertEquals(80, shadowOf(tv).getLastRequestedPermission().requestCode);
    tv.onRequestPermissionsResult(80, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    // A denial opens this app's page in system settings, where the user can grant access by hand,
    // while the waiting view stays.
    Intent details = shadowOf(tv).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals("package:com.talvolix.tvhome", details.getDataString());
    assertEquals(2, field(home, "state"));

    press(tv, "DPAD_CENTER");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    tv.onRequestPermissionsResult(80, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    // Once granted, the result moves straight on to the file manager and shows a notice saying so.
    assertEquals(7, field(home, "state"));
    assertEquals("文件访问权限已授予", field(home, "notice"));
  }

  @Test public void emptyFolderAndRenameOntoAFolderAreHandled() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    MainActivity tv = start().get();
    HomeSurface home = home(tv);
    openTile(tv, false);
    // OK opens the empty movies folder; DOWN and RIGHT there must leave the selection at 0 rather
    // than step outside the empty list.
    press(tv, "DPAD_CENTER", "DPAD_DOWN", "DPAD_RIGHT");
    assertEquals(List.of(), listed(home));
    assertEquals(0, field(home, "fileSelection"));
    // Drawing an empty folder must not fail.
    home.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));

    // notes.txt renamed with hardware keys to "movies", an existing folder.
    press(tv, "BACK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "MENU", "DPAD_CENTER");
    // Nine DEL presses erase the nine characters of notes.txt.
    for (int i = 0; i < 9; i++) press(tv, "DEL");
    // The letter keys type movies, the existing folder's name, and the remaining keys reach the
    // save key.
    press(tv, "M", "O", "V", "I", "E", "S", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
    // Renaming onto an existing folder fails and leaves both entries untouched.
    assertEquals("重命名失败", field(home, "notice"));
    assertTrue(new File(root, "notes.txt").isFile());
    assertTrue(new File(root, "movies").isDirectory());
  }

  @Test public void installConfirmationStartsOnlyThroughAnInstallerPackage() throws Exception {
    ActivityController<MainActivity> controller = start();
    MainActivity tv = controller.get();
    PackageManager manager = tv.getPackageManager();
    // Both fake apps request INSTALL_PACKAGES, but only the installer has it granted; each offers
    // an activity for its own CONFIRM action.
    for (String owner : new String[] {"com.example.installer", "com.example.pretender"}) {
      PackageInfo info = new PackageInfo();
      info.packageName = owner;
      info.applicationInfo = new ApplicationInfo();
      info.applicationInfo.packageName = owner;
      info.requestedPermissions = new String[] {Manifest.permission.INSTALL_PACKAGES};
      info.requestedPermissionsFlags = new int[] {owner.endsWith("installer") ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0};
      shadowOf(manager).installPackage(info);
      ComponentName activity = new ComponentName(owner, owner + ".Confirm");
      shadowOf(manager).addActivityIfNotPresent(activity);
      IntentFilter filter = new IntentFilter(owner + ".CONFIRM");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      shadowOf(manager).addIntentFilterForActivity(activity, filter);
    }
    // The same pending-user-action result arrives three times: for the app lacking the grant, for
    // an action no app handles, and for the granted installer.
    for (String action : new String[] {"com.example.pretender.CONFIRM", "com.example.nobody.CONFIRM", "com.example.installer.CONFIRM"}) {
      Intent confirmation = new Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      controller.newIntent(new Intent(tv, MainActivity.class).setAction("com.talvolix.tvhome.INSTALL_RESULT")
          .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
          .putExtra(Intent.EXTRA_INTENT, confirmation));
      if (!action.startsWith("com.example.installer")) {
        // In the first two cases the user only sees a notice to finish the system install
        // confirmation, and nothing starts.
        assertEquals("请完成系统安装确认", field(home(tv), "notice"));
        assertNull(shadowOf(tv).getNextStartedActivity());
      }
    }
    // Only the installer's confirmation was started, so it is the one left to take.
    Intent started = shadowOf(tv).getNextStartedActivity();
    // The confirmation is sent to the resolved component inside the installer package.
    assertEquals(new ComponentName("com.example.installer", "com.example.installer.Confirm"), started.getComponent());
    // The read-grant flag put on the incoming confirmation is cleared before it is started.
    assertEquals(0, started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }
}
