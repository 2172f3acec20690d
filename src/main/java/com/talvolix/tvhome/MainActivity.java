/*
 * Hosts the full-screen home surface and serves its Actions callbacks, so HomeSurface reaches
 * settings pages, app removal and install, file browsing, weather and language through this
 * activity. Storage access runs as a small state machine. openFiles records a pending request,
 * ensureStorageAccess starts at most one prompt at a time, and the permission result, the settings
 * result or onResume after the app-details page each recheck access and resume the pending file
 * view. Weather readings are cached in their own preferences file, so onCreate shows the last one
 * before the network answers. Session installs report back as a new intent handled by
 * handleInstallResult.
 */
package com.talvolix.tvhome;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

public class MainActivity extends Activity implements HomeSurface.Actions {
    /**
     * Preferences file holding only the last successful weather reading; its temperature key
     * doubles as the marker that any reading exists.
     */
    private static final String WEATHER_CACHE = "weather_cache";
    /**
     * Request code for the runtime storage dialog; onRequestPermissionsResult ignores every other
     * code.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 80;
    /**
     * Request code for the all-files access screens started for a result; onActivityResult reacts
     * only to this code.
     */
    private static final int STORAGE_PERMISSION_SETTINGS = 81;
    private HomeSurface home;
    private WeatherProvider weatherProvider;
    /**
     * Set by openFiles and cleared once the file view opens, so a grant that arrives later still
     * opens the view the user asked for.
     */
    private boolean pendingFileMode;
    /**
     * Filter mode carried with pendingFileMode and read only when that request resumes.
     */
    private boolean pendingApkMode;
    /**
     * Stays true until either the delayed startup check or the first window focus runs
     * ensureStorageAccess, so only one of them prompts at startup.
     */
    private boolean startupStorageCheckPending = true;
    /**
     * Prevents stacking a second storage prompt while one is showing; the permission result, the
     * settings result or a failed launch clears it.
     */
    private boolean storagePromptInFlight;
    /**
     * Set just before the app-details page opens; that page returns no result, so onResume uses
     * this to recheck access on return.
     */
    private boolean permissionFallbackOpen;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // From KitKat, immersive sticky hides navigation and lets a swipe show it only briefly;
        // older versions get the plain hide flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // The surface gets this activity twice, as its context and as its Actions target.
        home = new HomeSurface(this, this);
        setContentView(home);
        // Reapplies the saved language on every start so the enabled launcher alias matches it;
        // the default value follows the device locale.
        setAppLanguage(getSharedPreferences("surface_state", MODE_PRIVATE).getString("language", "system"));
        requestStorageAccessOnStartup();
        String city = getSharedPreferences("surface_state", MODE_PRIVATE).getString("weather_city", "北京");
        android.content.SharedPreferences weatherCache = getSharedPreferences(WEATHER_CACHE, MODE_PRIVATE);
        // Shows the cached reading before any request returns; the cached city name wins over the
        // saved one, and the unit flag comes from surface_state.
        if (weatherCache.contains("temperature")) home.setWeather(new WeatherProvider.WeatherData(weatherCache.getString("city", city), weatherCache.getString("condition", "天气已更新"), weatherCache.getInt("temperature", 0), weatherCache.getInt("humidity", 0)), getSharedPreferences("surface_state", MODE_PRIVATE).getBoolean("weather_fahrenheit", false));
        // requestWeather also stores the trimmed city and builds a new provider, so every start
        // asks for fresh data.
        requestWeather(city);
        // The install-result PendingIntent can start this activity directly, so the launch intent
        // is checked as well as later ones.
        handleInstallResult(getIntent());
    }

    /**
     * setIntent keeps getIntent current; install results that arrive while the activity is running
     * come in here.
     */
    @Override public void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleInstallResult(intent); }
    /**
     * Refreshes the app list because packages may change while the user is away; after the
     * app-details page, the pending file view resumes only if access is now held.
     */
    @Override protected void onResume() { super.onResume(); if (home != null) home.refreshInstalledApps(); if (permissionFallbackOpen) { permissionFallbackOpen = false; if (hasStorageAccess()) resumePendingFileMode(); } }
    /**
     * Back never finishes the launcher; the surface handles it as in-app navigation.
     */
    @Override public void onBackPressed() { if (home != null) home.back(); }
    private void requestStorageAccessOnStartup() {
        // Waits 900 ms after creation so the prompt comes after the window is up; if focus arrives
        // first, onWindowFocusChanged prompts and this check does nothing.
        new Handler().postDelayed(() -> {
            if (startupStorageCheckPending && home != null && !storagePromptInFlight) {
                startupStorageCheckPending = false;
                ensureStorageAccess();
            }
        }, 900L);
    }

    /**
     * Reapplies the hidden bars each time focus returns, because dialogs and other apps can bring
     * them back.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && home != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            if (startupStorageCheckPending && !storagePromptInFlight) {
                startupStorageCheckPending = false;
                ensureStorageAccess();
            }
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events reach the surface first; key-ups and keys it declines take the
        // normal dispatch path.
        if (event.getAction() == KeyEvent.ACTION_DOWN && home != null && home.handleKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override public void setDefaultLauncher() {
        // From Android 10 the home role is asked for through RoleManager, reached by reflection.
        // If the role is unavailable or any reflective step throws, the code falls through to home
        // settings and then to the main settings page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                Object roleManager = getSystemService("role");
                Class<?> roleManagerClass = Class.forName("android.app.role.RoleManager");
                String roleHome = (String) roleManagerClass.getField("ROLE_HOME").get(null);
                if (Boolean.TRUE.equals(roleManagerClass.getMethod("isRoleAvailable", String.class).invoke(roleManager, roleHome))) {
                    Intent requestRole = (Intent) roleManagerClass.getMethod("createRequestRoleIntent", String.class).invoke(roleManager, roleHome);
                    startActivityForResult(requestRole, 40);
                    return;
                }
            } catch (Exception ignored) {}
        }
        try { startActivity(new Intent(Settings.ACTION_HOME_SETTINGS)); }
        catch (Exception ignored) { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
    }

    @Override public void openSystemFeature(String feature) {
        // Network maps to Wi-Fi settings, source to TV input settings, and any other feature to
        // internal storage settings.
        String action = "network".equals(feature) ? Settings.ACTION_WIFI_SETTINGS : ("source".equals(feature) ? "android.settings.TV_INPUT_SETTINGS" : Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
        try { startActivity(new Intent(action)); return; }
        catch (Exception ignored) {}
        // Second try: storage gets the older storage action and everything else gets the main
        // settings page; a notice appears when neither opens.
        String fallback = "storage".equals(feature) ? "android.settings.STORAGE_SETTINGS" : Settings.ACTION_SETTINGS;
        try { startActivity(new Intent(fallback)); }
        catch (Exception ignored) { if (home != null) home.setNotice("此电视未提供该系统设置页面"); }
    }

    @SuppressWarnings("deprecation")
    @Override public void cleanMemory() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // A set, because one package can expose several launcher activities.
        java.util.HashSet<String> packages = new java.util.HashSet<String>();
        Intent launcherApps = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        java.util.List<android.content.pm.ResolveInfo> activities = getPackageManager().queryIntentActivities(launcherApps, 0);
        for (android.content.pm.ResolveInfo item : activities) {
            if (item.activityInfo == null || getPackageName().equals(item.activityInfo.packageName)) continue;
            packages.add(item.activityInfo.packageName);
        }
        for (String target : packages) {
            // A failure for one package is swallowed so the loop goes on with the rest.
            try { manager.killBackgroundProcesses(target); }
            catch (Exception ignored) {}
        }
        if (home != null) home.setNotice("已向 " + packages.size() + " 个应用发送后台清理请求");
    }

    @Override public void openMeetingCast() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { home.setNotice("会议投屏需要 Android 6.0 或更高版本"); return; }
        // Starts a fixed activity in a separate companion package; any start failure is reported
        // as that companion being absent.
        try { startActivity(new Intent(Intent.ACTION_MAIN).setClassName("com.talvolix.tvcast", "com.talvolix.tvcast.CastActivity")); }
        catch (Exception ignored) { home.setNotice("请先安装配套应用：超级投屏"); }
    }

    @Override public boolean isDeviceOwner() {
        // Device-owner checks need API 21; earlier versions and any thrown error count as not
        // owner.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        try { return ((DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE)).isDeviceOwnerApp(getPackageName()); }
        catch (Exception ignored) { return false; }
    }

    /**
     * Returns true only when access is already held. On false, a prompt may be showing, and its
     * answer comes back through onRequestPermissionsResult or onActivityResult, which resume any
     * pending file view.
     */
    @Override public boolean ensureStorageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later, either all-files access or both legacy runtime permissions
            // are enough.
            if (isAllFilesAccessGranted() || hasLegacyStoragePermission()) return true;
            if (storagePromptInFlight) return false;
            storagePromptInFlight = true;
            try {
                // Tries the runtime dialog first; only if requesting throws does it move on to the
                // per-app all-files screen and then the general list.
                requestPermissions(new String[] {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, STORAGE_PERMISSION_REQUEST);
            } catch (Exception requestFailure) {
                storagePromptInFlight = false;
                try {
                    Intent permission = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                        Uri.parse("package:" + getPackageName()));
                    startActivityForResult(permission, STORAGE_PERMISSION_SETTINGS);
                } catch (Exception ignored) {
                    try { startActivityForResult(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"), STORAGE_PERMISSION_SETTINGS); }
                    catch (Exception finalFailure) {
                        storagePromptInFlight = false;
                        if (home != null) home.setNotice("此系统未提供全文件访问设置");
                    }
                }
            }
            return false;
        }
        // On 6.0 to 10, read and write must both be granted; below 6.0 permissions come with
        // install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int read = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            int write = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (read != PackageManager.PERMISSION_GRANTED || write != PackageManager.PERMISSION_GRANTED) {
                if (storagePromptInFlight) return false;
                storagePromptInFlight = true;
                // The notice appears before the dialog so the user sees why it opened.
                if (home != null) home.setNotice("需要文件访问权限，即将打开系统授权页面");
                requestPermissions(new String[] {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, STORAGE_PERMISSION_REQUEST);
                return false;
            }
        }
        return true;
    }

    private boolean isAllFilesAccessGranted() {
        // Below Android 11 there is no all-files permission, so it counts as granted. Above that,
        // isExternalStorageManager is called by reflection, and any reflective failure reads as
        // not granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;
        try {
            java.lang.reflect.Method check = Environment.class.getMethod("isExternalStorageManager");
            return (Boolean) check.invoke(null);
        } catch (Exception ignored) { return false; }
    }
    @Override public void openFiles(boolean apkFilter) {
        // Records the request before checking, so that if a prompt is needed, the later grant
        // still opens the view in the chosen mode.
        pendingFileMode = true;
        pendingApkMode = apkFilter;
        if (ensureStorageAccess()) resumePendingFileMode();
    }

    @Override public void uninstallApp(String packageName) {
        // Rejects null or empty names and this app's own package before building any intent.
        if (packageName == null || packageName.length() == 0 || getPackageName().equals(packageName)) {
            if (home != null) home.setNotice("无法卸载此应用");
            return;
        }
        // Both uninstall actions take the same package-scheme URI.
        Uri packageUri = Uri.fromParts("package", packageName, null);
        try {
            startActivity(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri));
            return;
        } catch (ActivityNotFoundException unavailable) {
            Log.w("SuperHomeUninstall", "Uninstall action unavailable for " + packageName, unavailable);
        } catch (SecurityException denied) {
            Log.w("SuperHomeUninstall", "Uninstall action denied for " + packageName + "; trying legacy action", denied);
        }
        try {
            startActivity(new Intent(Intent.ACTION_DELETE, packageUri));
        } catch (Exception failure) {
            Log.e("SuperHomeUninstall", "Both uninstall actions failed for " + packageName, failure);
            if (home != null) home.setNotice("系统未能打开卸载确认页面");
        }
    }

    private void resumePendingFileMode() {
        // Opens the view at most once per request because the flag is cleared first; without a
        // pending request or without access it does nothing.
        if (pendingFileMode && home != null && hasStorageAccess()) {
            pendingFileMode = false;
            home.openFilesMode(pendingApkMode);
        }
    }

    private boolean hasStorageAccess() {
        // Check only, never prompts; used after a prompt returns or the user comes back from
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return isAllFilesAccessGranted() || hasLegacyStoragePermission();
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasLegacyStoragePermission();
    }

    private boolean hasLegacyStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer to the storage dialog ends the in-flight prompt. A denial sends the user to
        // the app-details page rather than asking again.
        if (requestCode != STORAGE_PERMISSION_REQUEST || home == null) return;
        storagePromptInFlight = false;
        if (hasStorageAccess()) {
            home.setNotice("文件访问权限已授予");
            resumePendingFileMode();
        } else {
            home.setNotice("未授予文件访问权限，正在打开应用权限设置");
            openAppPermissionSettings();
        }
    }

    private void openAppPermissionSettings() {
        try {
            // Set before starting the page so onResume rechecks access on return; the catch shows
            // a text hint instead.
            permissionFallbackOpen = true;
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {
            if (home != null) home.setNotice("请在系统设置中允许文件访问权限");
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Covers the return from the all-files screens. The result code is ignored and access is
        // checked directly, since the screen's result does not reflect the grant.
        if (requestCode == STORAGE_PERMISSION_SETTINGS && home != null) {
            storagePromptInFlight = false;
            if (hasStorageAccess()) { home.setNotice("文件访问权限已授予"); resumePendingFileMode(); }
            else home.setNotice("未授予文件访问权限，请再次打开权限设置");
        }
    }

    @Override public void startLockMode() {
        if (!isDeviceOwner()) { home.setNotice("需先配置设备所有者"); return; }
        // startLockTask is looked up by name and invoked; any failure shows a notice instead of
        // throwing.
        try { this.getClass().getMethod("startLockTask").invoke(this); }
        catch (Exception ignored) { home.setNotice("无法进入锁定模式"); }
    }

    @Override public void setAutoStart(boolean enabled) {
        // Stored in the settings file, separate from the surface_state file used for language and
        // weather.
        getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("autostart", enabled).apply();
    }

    @Override public void setAppLanguage(String value) {
        // English applies for en, or for system when the device language does not start with zh;
        // for example, system on a French locale enables the English alias and disables the
        // Chinese one, while any other value keeps Chinese.
        boolean english = "en".equals(value) || ("system".equals(value) && !java.util.Locale.getDefault().getLanguage().toLowerCase(java.util.Locale.US).startsWith("zh"));
        PackageManager manager = getPackageManager();
        try {
            // DONT_KILL_APP keeps this process running while the two aliases flip.
            manager.setComponentEnabledSetting(new android.content.ComponentName(this, "com.talvolix.tvhome.ChineseLauncher"), english ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            manager.setComponentEnabledSetting(new android.content.ComponentName(this, "com.talvolix.tvhome.EnglishLauncher"), english ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception ignored) {}
    }
    @Override public boolean isAutoStartEnabled() { return getSharedPreferences("settings", MODE_PRIVATE).getBoolean("autostart", false); }

    @Override public void requestWeather(String city) {
        // Blank names are ignored, leaving the saved city and the current display unchanged.
        if (city == null || city.trim().length() == 0) return;
        getSharedPreferences("surface_state", MODE_PRIVATE).edit().putString("weather_city", city.trim()).apply();
        // Each call builds a provider for the trimmed name; the field keeps only the latest.
        weatherProvider = new MetNorwayWeatherProvider(city.trim());
        weatherProvider.request(new WeatherProvider.Callback() {
            @Override public void onWeather(final WeatherProvider.WeatherData data) {
                // The reading is cached with its Celsius value; the unit flag goes to setWeather
                // separately at display time.
                getSharedPreferences(WEATHER_CACHE, MODE_PRIVATE).edit()
                    .putString("city", data.city).putString("condition", data.condition)
                    .putInt("temperature", data.temperatureC).putInt("humidity", data.humidity).apply();
                // The view update goes through runOnUiThread so it runs on the main thread
                // whichever thread delivers the callback.
                runOnUiThread(() -> {
                    if (home != null) home.setWeather(data, getSharedPreferences("surface_state", MODE_PRIVATE).getBoolean("weather_fahrenheit", false));
                });
            }
            @Override public void onError(final String message) {
                Log.w("SuperHomeWeather", "MET Norway request failed: " + message);
                runOnUiThread(() -> {
                    if (home != null) {
                        // Only the notice wording depends on whether a cached reading exists; the
                        // weather display itself is left as is.
                        boolean cached = getSharedPreferences(WEATHER_CACHE, MODE_PRIVATE).contains("temperature");
                        home.setNotice(cached ? "天气网络暂不可用，已显示最近数据" : "天气网络暂不可用，保留当前天气显示");
                    }
                });
            }
        });
    }

    @Override public String getWeatherCity() { return getSharedPreferences("surface_state", MODE_PRIVATE).getString("weather_city", "北京"); }
    @Override public boolean isFahrenheit() { return getSharedPreferences("surface_state", MODE_PRIVATE).getBoolean("weather_fahrenheit", false); }
    /**
     * Switching units refetches weather for the saved city, which redraws it with the new unit
     * flag.
     */
    @Override public void setFahrenheit(boolean value) { getSharedPreferences("surface_state", MODE_PRIVATE).edit().putBoolean("weather_fahrenheit", value).apply(); requestWeather(getWeatherCity()); }
    @Override public File getStorageRoot() { return Environment.getExternalStorageDirectory(); }
    @Override public void openFile(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds a content URI under a fixed authority with the absolute path appended, so the
        // viewer reads through a provider with a temporary read grant instead of a raw file path.
        Uri uri = new Uri.Builder().scheme("content").authority("com.talvolix.tvhome.files").appendPath("file")
            .appendPath(file.getAbsolutePath()).build();
        ContentResolver resolver = getContentResolver();
        // The MIME type is asked of the same provider; a null answer falls back to a generic
        // binary type.
        String type = resolver.getType(uri);
        intent.setDataAndType(uri, type == null ? "application/octet-stream" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try { startActivity(intent); } catch (Exception ignored) { home.setNotice("没有可打开此文件的应用"); }
    }
    @Override public void installApk(File file) {
        // On API 21 and later, the APK is streamed into a full-install session and committed. On
        // any failure the session is abandoned and the system installer is tried with a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PackageInstaller.Session writer = null;
            try {
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                int sessionId = installer.createSession(params);
                writer = installer.openSession(sessionId);
                // The declared size is the file length; the 32 KB loop copies until read reports
                // end of stream.
                try (java.io.OutputStream out = writer.openWrite("base.apk", 0, file.length());
                     java.io.InputStream in = new java.io.FileInputStream(file)) {
                    byte[] buffer = new byte[32 * 1024]; int count;
                    while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
                }
                // The custom action is what handleInstallResult matches to recognise the result.
                Intent result = new Intent(this, MainActivity.class).setAction("com.talvolix.tvhome.INSTALL_RESULT");
                // The installer fills EXTRA_STATUS (and EXTRA_INTENT) into this intent, which
                // Android ignores on an immutable PendingIntent, so from API 31 it is declared
                // mutable.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                // Using the session id as the request code keeps each session's PendingIntent
                // distinct; FLAG_UPDATE_CURRENT replaces the extras if an id repeats.
                PendingIntent callback = PendingIntent.getActivity(this, sessionId, result, PendingIntent.FLAG_UPDATE_CURRENT | flags);
                writer.commit(callback.getIntentSender()); writer.close();
                home.setNotice("已提交安装"); return;
            } catch (Exception ignored) {
                // A session that failed is abandoned, so it holds no staged data.
                if (writer != null) writer.abandon();
                home.setNotice("应用内安装失败，尝试系统安装");
            }
        }
        // Reached on devices before API 21 or after a failed session.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { startActivity(intent); } catch (Exception ignored) { home.setNotice("Android 4 需要系统安装确认"); }
    }

    /**
     * Any touch or key resets the surface's idle timer.
     */
    @Override public void onUserInteraction() { super.onUserInteraction(); if (home != null) home.resetIdle(); }

    /**
     * Resolves the confirmation intent and pins it to the resolved component as a side effect. It
     * accepts the intent only when that component belongs to another package holding
     * INSTALL_PACKAGES.
     */
    private boolean isInstallerConfirmation(Intent confirmation) {
        PackageManager manager = getPackageManager();
        android.content.pm.ResolveInfo info = manager.resolveActivity(confirmation, 0);
        if (info == null || info.activityInfo == null) return false;
        String owner = info.activityInfo.packageName;
        if (owner == null || getPackageName().equals(owner)) return false;
        // Pinning the component means the later startActivity launches exactly the activity
        // checked here, not whatever resolves at that moment.
        confirmation.setComponent(new android.content.ComponentName(owner, info.activityInfo.name));
        return manager.checkPermission(android.Manifest.permission.INSTALL_PACKAGES, owner) == PackageManager.PERMISSION_GRANTED;
    }

    private void handleInstallResult(Intent intent) {
        if (intent == null || !"com.talvolix.tvhome.INSTALL_RESULT".equals(intent.getAction())) return;
        // MIN_VALUE marks a missing status, so an intent without one shows no notice at all.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
        if (status == PackageInstaller.STATUS_SUCCESS) home.setNotice("安装成功");
        else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            try {
                Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmation != null && isInstallerConfirmation(confirmation)) {
                    // Strips every URI grant flag so launching the confirmation passes on no URI
                    // access held by this app.
                    confirmation.setFlags(confirmation.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    // NEW_TASK lets the installer's screen run in its own task above the launcher.
                    confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(confirmation);
                } else {
                    home.setNotice("请完成系统安装确认");
                }
            } catch (Exception ignored) {
                home.setNotice("请完成系统安装确认");
            }
        }
        else if (status != Integer.MIN_VALUE) {
            // Any other status counts as failure and shows the installer's message text.
            home.setNotice("安装失败：" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }
}
