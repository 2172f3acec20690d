/*
 * Draws a full-screen TV home launcher and runs its menus inside one custom View. The int field
 * state selects which screen onDraw paints, and handleKey, onTouchEvent and handleTap each read it
 * to decide what an input does; the shared selected index means something different on each
 * screen. All drawing and hit-testing use a fixed 1280×720 design space that onDraw scales to the
 * real view size. System work such as installing, uninstalling, opening files or settings and
 * fetching weather is passed to a host Actions object. User choices are written to the
 * "home_slots", "surface_state" and "settings" SharedPreferences, and a main-thread Handler drives
 * the once-a-second redraw and the idle countdown.
 */
package com.talvolix.tvhome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The view asks for focus in its constructor so D-pad and remote keys can reach handleKey, and it
 * keeps every piece of screen state in its own fields, which both the drawing and the input paths
 * read and change.
 */
public final class HomeSurface extends View {
    /**
     * Host callbacks for the work the view cannot do alone. The constructor reads the weather
     * city, temperature unit and autostart flag from it once; after that the surface only calls it
     * in response to input.
     */
    public interface Actions {
        void setDefaultLauncher();
        boolean isDeviceOwner();
        void startLockMode();
        boolean ensureStorageAccess();
        File getStorageRoot();
        void cleanMemory();
        void setAutoStart(boolean enabled);
        boolean isAutoStartEnabled();
        void uninstallApp(String packageName);
        void openSystemFeature(String action);
        void openFiles(boolean apkOnly);
        void installApk(File file);
        void openFile(File file);
        void requestWeather(String city);
        String getWeatherCity();
        boolean isFahrenheit();
        void setFahrenheit(boolean enabled);
        void setAppLanguage(String language);
        void openMeetingCast();
    }

    /**
     * Screen ids held in state. onDraw, back, handleKey and handleTap each branch on these values,
     * so any new screen needs a case in all four.
     */
    private static final int HOME = 0, APPS = 1, SETTINGS = 2, WEATHER = 3, CITY_PICKER = 4, SAVER = 5;
    private static final int WALLPAPER = 6, FILES = 7, FILE_MENU = 8, RENAME = 9, DELETE = 10, PREVIEW = 11, ABOUT = 12;
    private static final int LANGUAGE = 13, ICON_COUNT = 14, APP_COUNT = 15;
    /**
     * Design canvas size. Layout constants, the star field and the background gradients are all in
     * these units, and onDraw scales them to the view.
     */
    private static final int W = 1280, H = 720;
    private static final int WHITE = 0xffffffff;
    private static final int CYAN = 0xff10c3ae;
    /**
     * Indexed in step with WALL_NAMES and thumbnailCache; wallpaperIndexes returns the positions 0
     * to 8 into this array.
     */
    private static final int[] WALLPAPERS = {
            R.drawable.ocean_sky, R.drawable.lake_reflection, R.drawable.snow_mountain_sky,
            R.drawable.autumn_valley, R.drawable.waterfall_coast, R.drawable.clear_sky,
            R.drawable.forest_morning, R.drawable.grassland_sky, R.drawable.night_sky};
    private static final String[] WALL_NAMES = {"海洋与海岸", "湖泊", "雪山", "山峰", "山谷瀑布", "晴空", "森林", "草原", "夜空"};
    /**
     * Laid out six per row in drawCities and the city-picker key and tap handlers, which gives
     * three rows for these 18 entries.
     */
    private static final String[] CITIES = {"北京", "上海", "广州", "深圳", "成都", "重庆", "武汉", "西安", "杭州",
            "南京", "天津", "青岛", "沈阳", "哈尔滨", "昆明", "厦门", "香港", "澳门"};
    /**
     * A tile's position in this array is the index openSetting dispatches on. SETTING_COLORS and
     * the descriptions array in drawSettings are paired with it by index, and back() returns focus
     * to tiles 8 and 11 by number.
     */
    private static final String[] SETTING_NAMES = {"重新激活为默认桌面", "开机自启动", "天气设置", "屏保设置",
            "壁纸选择", "文件管理", "APK 安装器", "语言", "首页图标数量", "会议投屏", "关于", "下屏图标数量"};
    private static final int[] SETTING_COLORS = {0xff19b998, 0xff438bec, 0xffffc631, 0xff00c5ac,
            0xff174a63, 0xff4288e9, 0xff078676, 0xff5686d8, 0xffd17a43, 0xff327f8d, 0xff078676, 0xff2b9ea1};
    /**
     * The order here must match openTopFeature, which maps 0 to 4 onto network, memory cleanup,
     * source, storage and settings, and drawFeatureIcon, which draws icons by the same index.
     */
    private static final String[] TOP_FEATURES = {"网络连接", "内存清理", "信号来源", "存储设备", "桌面设置"};

    /**
     * One Paint is shared by every drawing helper. Each helper sets the colour and style it needs;
     * strokeRound sets the style back to FILL and gradient code clears the shader afterwards, so
     * later fills are not affected.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Actions actions;
    private final ArrayList<ResolveInfo> apps = new ArrayList<>();
    /**
     * Ten home slots. The home screen shows only the first homeIconCount (5 or 10), and the index
     * is also used in the "slot_N_component" preference key.
     */
    private final ResolveInfo[] slots = new ResolveInfo[10];
    /**
     * Both caches are keyed by the "package/activity" component string, so a slot and a grid tile
     * for the same app share one entry. refreshInstalledApps clears them when the app list is
     * reloaded.
     */
    private final HashMap<String, Drawable> iconCache = new HashMap<>();
    private final HashMap<String, String> labelCache = new HashMap<>();
    /**
     * The current directory listing, already filtered for APK mode and sorted with folders first;
     * fileSelection and fileScroll index into it.
     */
    private final ArrayList<File> files = new ArrayList<>();
    /**
     * Star positions for the starfield screensaver. They are filled once from the seeded Random
     * below, so the same sky appears each time the view is created.
     */
    private final int[] starX = new int[90], starY = new int[90];
    /**
     * Quarter-size wallpaper previews, filled lazily by decodeThumbnail at the same index as
     * WALLPAPERS.
     */
    private final Bitmap[] thumbnailCache = new Bitmap[WALLPAPERS.length];
    private final Random random = new Random(12);

    private Bitmap background;
    /**
     * selected is the focused item on whichever screen is showing: a home slot, a page-relative
     * app cell, a settings tile, a list row or a key on the rename keyboard. slotTarget is -1
     * unless the app grid was opened to fill a home slot, and then it holds that slot's index.
     */
    private int state = HOME, previousState = HOME, selected = 0, page = 0, slotTarget = -1;
    /**
     * saverMode 0 to 2 picks the starfield, clock or photo screensaver; 3 turns it off. fileScroll
     * is the first of the nine file rows shown.
     */
    private int menuSelected = 0, saverMode, category = 2, fileScroll = 0, fileSelection = 0;
    private int wallpaperId = R.drawable.snow_mountain_sky, temperatureC = 12, humidity = 60;
    /**
     * slotMenu shows the replace/clear/cancel panel over the home slots.
     */
    private boolean fahrenheit, autoStart, autoWeather = true, slotMenu, saverActive;
    private String condition = "阴，多云", city = "北京", cityInput = "北京", notice = "";
    private String languageMode = "system";
    /**
     * Focused entry in the top quick-action bar; it starts at 4, the settings entry.
     */
    private int topSelection = 4;
    /**
     * lastFocus is 1 while the top bar holds focus and 0 while the home slots do; most home key
     * handling checks it together with topFeaturesVisible.
     */
    private boolean topFeaturesVisible;
    private int lastFocus = 0;
    /**
     * Home slot count, kept at 5 or 10, and apps per page of the grid, kept at 12 or 20; the
     * constructor and the count screens only ever store these values.
     */
    private int homeIconCount = 5;
    private int appPageIconCount = 20;
    /**
     * Ratio of view size to design size, computed in each onDraw and used to map touch coordinates
     * back into design units. Until the first draw they stay at 1.
     */
    private float scaleX = 1f, scaleY = 1f;
    private float downX, downY;
    private long downTime;
    /**
     * secondaryPointerDown records whether the right mouse button was held at the touch's down.
     * suppressPointerRelease swallows the up that follows a right-button press already handled in
     * onGenericMotionEvent.
     */
    private boolean secondaryPointerDown, suppressPointerRelease, appsContextMenu, deleteApk;
    private File currentDir, selectedFile;
    private String renameText = "", fileError = "";

    /**
     * Fires 60 s after the last resetIdle. It opens the screensaver only from HOME and only while
     * a screensaver mode is chosen.
     */
    private final Runnable idleRunnable = new Runnable() {
        @Override public void run() {
            if (state == HOME && saverMode < 3) showSaver(false);
        }
    };
    /**
     * Reposts itself every second for the life of the view and redraws only HOME, for its clock,
     * and PREVIEW, for the screensaver clock, photo rotation and star drift.
     */
    private final Runnable clockRunnable = new Runnable() {
        @Override public void run() {
            if (state == HOME || state == PREVIEW) invalidate();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Reads the stored choices first, then builds the app list. restoreSlots has to run after
     * loadApps because it matches the saved component names against the loaded list.
     */
    HomeSurface(Context context, Actions actions) {
        super(context);
        this.actions = actions;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        SharedPreferences slotStore = context.getSharedPreferences("home_slots", Context.MODE_PRIVATE);
        SharedPreferences surfaceState = context.getSharedPreferences("surface_state", Context.MODE_PRIVATE);
        wallpaperId = surfaceState.getInt("wallpaper", R.drawable.snow_mountain_sky);
        saverMode = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("saver", 3);
        // Any stored value other than 10 becomes 5, so a bad or missing preference cannot leave
        // homeIconCount outside the two layouts.
        homeIconCount = surfaceState.getInt("home_icon_count", 5) == 10 ? 10 : 5;
        // Defaults to 12 when unset and maps any value other than 20 to 12, overriding the field's
        // initial 20.
        appPageIconCount = surfaceState.getInt("app_page_icon_count", 12) == 20 ? 20 : 12;
        city = actions.getWeatherCity();
        fahrenheit = actions.isFahrenheit();
        autoStart = actions.isAutoStartEnabled();
        autoWeather = surfaceState.getBoolean("auto_weather", true);
        languageMode = surfaceState.getString("language", "system");
        // A stored id of 0 falls back to the default wallpaper resource.
        if (wallpaperId == 0) wallpaperId = R.drawable.snow_mountain_sky;
        // The seeded Random gives the same star positions on every construction.
        for (int i = 0; i < starX.length; i++) {
            starX[i] = random.nextInt(W);
            starY[i] = random.nextInt(H);
        }
        loadApps();
        restoreSlots(slotStore);
        // The wallpaper is decoded off the main thread; the first frames draw a flat colour until
        // it arrives.
        loadBackgroundAsync();
        // Lists the host's storage root so the file screens have content before they are opened.
        loadFiles(actions.getStorageRoot());
        // Arms the screensaver countdown only if a screensaver is enabled.
        resetIdle();
        // Starts the once-a-second redraw loop, which keeps going until onDetachedFromWindow
        // removes it.
        handler.post(clockRunnable);
    }

    /**
     * Removes both pending callbacks so neither the clock loop nor the idle timer runs after the
     * view leaves the window.
     */
    @Override protected void onDetachedFromWindow() {
        handler.removeCallbacks(clockRunnable);
        handler.removeCallbacks(idleRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Queries TV (leanback) and regular launcher activities into one map keyed by component, so an
     * app listed by both appears once. It returns true if at least one query succeeded.
     */
    private boolean loadApps() {
        HashMap<String, ResolveInfo> unique = new HashMap<>();
        PackageManager pm = getContext().getPackageManager();
        Intent leanback = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        boolean leanbackReady = queryApps(pm, leanback, unique, "leanback");
        boolean launcherReady = queryApps(pm, launcher, unique, "launcher");
        // Keep the previous list entries when one of the queries failed.
        if (!leanbackReady || !launcherReady) for (ResolveInfo app : apps) addApp(unique, app);
        apps.clear();
        apps.addAll(unique.values());
        // Sorts case-insensitively by label, loading labels directly from the PackageManager
        // rather than through labelCache.
        Collections.sort(apps, (a, b) -> appLabel(a, pm).compareToIgnoreCase(appLabel(b, pm)));
        Log.i("SuperHomeApps", "launcher activities loaded=" + apps.size()
                + " leanbackOk=" + leanbackReady + " launcherOk=" + launcherReady);
        return leanbackReady || launcherReady;
    }

    /**
     * Adds every match to unique and logs how many were new. A RuntimeException from the
     * PackageManager is logged and reported as false, so the caller can keep the old entries.
     */
    private boolean queryApps(PackageManager pm, Intent query, HashMap<String, ResolveInfo> unique,
                              String label) {
        try {
            List<ResolveInfo> found = pm.queryIntentActivities(query, 0);
            int before = unique.size();
            if (found != null) for (ResolveInfo app : found) addApp(unique, app);
            Log.i("SuperHomeApps", label + " matches=" + (found == null ? 0 : found.size())
                    + " uniqueAdded=" + (unique.size() - before));
            return true;
        } catch (RuntimeException exception) {
            Log.w("SuperHomeApps", "Unable to query " + label + " activities", exception);
            return false;
        }
    }

    /**
     * Reloads the app list after an install or removal. If both queries fail it returns at once
     * and leaves the list, caches and slots unchanged.
     */
    public void refreshInstalledApps() {
        if (!loadApps()) return;
        iconCache.clear();
        labelCache.clear();
        restoreSlots(getContext().getSharedPreferences("home_slots", Context.MODE_PRIVATE));
        int pageSize = appsPerPage();
        // Clamps page to the last page that exists. Example: 22 apps at 20 per page give (22 − 1)
        // / 20 = 1, so page stays at most 1.
        page = Math.max(0, Math.min(page, Math.max(0, (apps.size() - 1) / pageSize)));
        // Clamps the focused cell to the last app on the page. Example: page 1 of 22 apps,
        // selected 7 → min(19, 22 − 20 − 1) = 1, so selected becomes 1.
        selected = Math.min(selected, Math.max(0, Math.min(pageSize - 1, apps.size() - page * pageSize - 1)));
        // The context menu is closed because its entry is looked up by page and selected, which
        // may now point at a different or missing app.
        appsContextMenu = false;
        invalidate();
    }

    /**
     * Skips null entries and this launcher's own package. Later entries with the same component
     * key replace earlier ones.
     */
    private void addApp(HashMap<String, ResolveInfo> unique, ResolveInfo app) {
        if (app == null || app.activityInfo == null) return;
        if (getContext().getPackageName().equals(app.activityInfo.packageName)) return;
        unique.put(app.activityInfo.packageName + "/" + app.activityInfo.name, app);
    }

    /**
     * Matches each saved component string against the loaded apps. A slot whose saved component is
     * absent or not installed is left null, but its preference entry stays as it was.
     */
    private void restoreSlots(SharedPreferences store) {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
            String component = store.getString("slot_" + i + "_component", "");
            for (ResolveInfo app : apps) {
                if (component(app).equals(component)) {
                    slots[i] = app;
                    break;
                }
            }
        }
    }

    private String component(ResolveInfo app) {
        return app.activityInfo.packageName + "/" + app.activityInfo.name;
    }

    /**
     * Updates the slot in memory and writes its component in the background with apply().
     */
    private void saveSlot(int index, ResolveInfo app) {
        slots[index] = app;
        getContext().getSharedPreferences("home_slots", Context.MODE_PRIVATE)
                .edit().putString("slot_" + index + "_component", component(app)).apply();
    }

    /**
     * Empties the slot and removes its preference key, so restoreSlots leaves it empty on the next
     * start.
     */
    private void clearSlot(int index) {
        slots[index] = null;
        getContext().getSharedPreferences("home_slots", Context.MODE_PRIVATE)
                .edit().remove("slot_" + index + "_component").apply();
    }

    private void loadBackground() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        background = BitmapFactory.decodeResource(getResources(), wallpaperId, options);
        if (background == null) background = BitmapFactory.decodeResource(getResources(),
                R.drawable.snow_mountain_sky, options);
    }

    /**
     * Decodes the wallpaper at half resolution in RGB_565 on a new thread and falls back to the
     * default photo if the decode returns null. The result is handed to the main thread, which is
     * the only thread that sets background.
     */
    private void loadBackgroundAsync() {
        // Captured so a decode that finishes after another wallpaper was chosen can be recognised
        // and dropped.
        final int requested = wallpaperId;
        new Thread(new Runnable() {
            @Override public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), requested, options);
                final Bitmap result = bitmap == null
                        ? BitmapFactory.decodeResource(getResources(),
                                R.drawable.snow_mountain_sky, options) : bitmap;
                // Posted through the main-looper Handler because background is read by onDraw and
                // invalidate must run on the UI thread.
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Ignore results for a wallpaper that was replaced meanwhile.
                        if (result != null && requested == wallpaperId) {
                            background = result;
                            invalidate();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Replaces the listing with the contents of directory. An unreadable or unlistable location
     * leaves the list empty with fileError set, and drawFiles shows that message instead of rows.
     */
    private void loadFiles(File directory) {
        currentDir = directory;
        files.clear();
        fileError = "";
        if (directory == null || !directory.exists() || !directory.canRead()) {
            fileError = "无法读取此位置";
            return;
        }
        File[] found = directory.listFiles();
        if (found == null) {
            fileError = "此位置不可访问";
            return;
        }
        // In APK mode only folders and names ending in ".apk" (any case) are kept, so the user can
        // still move through directories.
        for (File file : found) {
            if (!isApkMode() || file.isDirectory() || file.getName().toLowerCase(Locale.US).endsWith(".apk"))
                files.add(file);
        }
        // Folders sort before files, and names within each group sort case-insensitively.
        Collections.sort(files, (a, b) -> {
            if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
            return a.getName().compareToIgnoreCase(b.getName());
        });
        // Every new listing starts at the top with the first row focused.
        fileScroll = 0;
        fileSelection = 0;
    }

    // The view tag marks whether the file browser only lists APK files.
    private boolean isApkMode() {
        return Boolean.TRUE.equals(getTag());
    }

    /**
     * The tag has to be set before loadFiles, because loadFiles reads isApkMode to filter the
     * listing.
     */
    private void loadFilesMode(File directory, boolean apkMode) {
        setTag(apkMode);
        loadFiles(directory);
    }

    /**
     * The temperature is stored in Celsius and converted only when drawn, so changing the unit
     * later needs no new data.
     */
    public void setWeather(WeatherProvider.WeatherData data, boolean fahrenheit) {
        city = data.city;
        temperatureC = data.temperatureC;
        humidity = data.humidity;
        condition = conditionName(data.condition);
        this.fahrenheit = fahrenheit;
        invalidate();
    }

    public void setWeatherError() {
        condition = "暂时无法获取天气";
        invalidate();
    }

    /**
     * Shows a toast-style message over the current screen and posts a lambda that clears it 2600
     * ms later. A null message is stored as empty, which drawNotice treats as no notice.
     */
    public void setNotice(String message) {
        notice = message == null ? "" : message;
        invalidate();
        handler.postDelayed(() -> {
            notice = "";
            invalidate();
        }, 2600);
    }

    /**
     * Restarts the 60 s idle countdown. It is called on every key press and on a touch's down,
     * before the tap changes the screen, so it is armed on any screen while a screensaver is
     * chosen (saverMode 0-2; 3 means off). idleRunnable shows the screensaver only if HOME is
     * showing when it fires.
     */
    public void resetIdle() {
        handler.removeCallbacks(idleRunnable);
        if (saverMode < 3)
            handler.postDelayed(idleRunnable, 60_000);
    }

    /**
     * Goes up one level from the current screen. An open context menu or home overlay closes
     * first, a folder moves to its parent, and settings subpages return to SETTINGS.
     */
    public void back() {
        if (state == APPS && appsContextMenu) {
            appsContextMenu = false;
            invalidate();
            return;
        }
        if (state == HOME) {
            slotMenu = false;
            topFeaturesVisible = false;
            lastFocus = 0;
            invalidate();
            return;
        }
        // destination starts at HOME; only the settings-subpage branch replaces it with the tile
        // to refocus.
        int destination = HOME;
        if (state == PREVIEW) {
            state = HOME;
            topFeaturesVisible = false;
            lastFocus = 0;
            resetIdle();
            invalidate();
            return;
        } else if (state == CITY_PICKER) {
            state = WEATHER;
            selected = 2;
        } else if (state == FILE_MENU || state == RENAME || state == DELETE) {
            state = FILES;
        } else if (state == FILES && currentDir != null && currentDir.getParentFile() != null) {
            loadFilesMode(currentDir.getParentFile(), isApkMode());
        } else if (state == SETTINGS || state == APPS) {
            state = HOME;
            slotTarget = -1;
            topFeaturesVisible = false;
            lastFocus = 0;
        } else if (state == WEATHER || state == SAVER || state == WALLPAPER || state == FILES
                   || state == ABOUT || state == LANGUAGE || state == ICON_COUNT || state == APP_COUNT) {
            // Returns focus to the tile that opened the page: tile 11 from the app-count page,
            // tile 8 from the home-count page, and tile 0 from the others.
            destination = state == APP_COUNT ? 11 : state == ICON_COUNT ? 8 : 0;
            state = SETTINGS;
            selected = destination;
        } else {
            state = destination;
        }
        // On every destination other than SETTINGS the focus starts again at 0, including WEATHER
        // after leaving the city picker.
        if (state != SETTINGS) selected = 0;
        invalidate();
    }

    /**
     * Handles a remote or keyboard key for the current screen. It returns true for every event,
     * key-up included, so the system never handles these keys itself.
     */
    public boolean handleKey(KeyEvent event) {
        int code = event.getKeyCode();
        // Only key-down events act; ups are consumed but ignored, so a single press counts once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        resetIdle();
        // A gamepad A button confirms like OK.
        boolean center = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                         || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A;
        // In the screensaver preview only Back, Menu or OK leave it; every other key is swallowed.
        if (state == PREVIEW) {
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU || center) back();
            return true;
        }
        // While the uninstall menu is open, UP and DOWN switch between its two rows, and OK either
        // uninstalls or closes.
        if (state == APPS && appsContextMenu) {
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU) {
                appsContextMenu = false;
            } else if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                menuSelected = 1 - menuSelected;
            } else if (center) {
                if (menuSelected == 0) uninstallSelectedApp();
                else appsContextMenu = false;
            }
            invalidate();
            return true;
        }
        // A mouse right click arrives as BACK from a mouse source.
        if (code == KeyEvent.KEYCODE_BACK && state == APPS
                && (event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            openAppsContextMenu();
            return true;
        }
        if (code == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        // On HOME, UP and DOWN move between the top bar, the slot rows and the app grid, while
        // MENU toggles the slot menu or opens the focused quick action.
        if (state == HOME) {
            // MENU closes an open slot menu, opens the quick action when the top bar has focus,
            // and otherwise opens the slot menu on the focused slot.
            if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_BUTTON_B) {
                if (slotMenu) slotMenu = false;
                else if (topFeaturesVisible && lastFocus == 1) openTopFeature(topSelection);
                else {
                    slotMenu = true;
                    menuSelected = 0;
                }
                invalidate();
            } else if (slotMenu) {
                // UP and DOWN move through its three rows: replace, clear, cancel.
                if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                    menuSelected = code == KeyEvent.KEYCODE_DPAD_UP ? Math.max(0, menuSelected - 1) : Math.min(2, menuSelected + 1);
                    invalidate();
                } else if (center) {
                    // Replace sends the grid into pick mode for this slot; clear empties it;
                    // cancel only closes the menu.
                    if (menuSelected == 0) {
                        slotTarget = selected;
                        state = APPS;
                        page = 0;
                        selected = 0;
                    } else if (menuSelected == 1) {
                        clearSlot(selected);
                    }
                    slotMenu = false;
                    invalidate();
                }
            } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                // In the two-row layout the bottom row moves up five slots; from the top row the
                // quick-action bar appears and takes focus.
                if (homeIconCount == 10 && selected >= 5) selected -= 5;
                else {
                    topFeaturesVisible = true;
                    lastFocus = 1;
                }
                invalidate();
            } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                // DOWN from the top bar returns to slot 0. From the first of two rows it moves
                // down five, and otherwise it opens the app grid without a target slot, so picking
                // an app launches it.
                if (topFeaturesVisible && lastFocus == 1) {
                    topFeaturesVisible = false;
                    lastFocus = 0;
                    selected = 0;
                } else if (homeIconCount == 10 && selected < 5) {
                    selected += 5;
                } else {
                    state = APPS;
                    page = 0;
                    selected = 0;
                }
                invalidate();
            } else if (code == KeyEvent.KEYCODE_DPAD_LEFT && topFeaturesVisible && lastFocus == 1) {
                topSelection = Math.max(0, topSelection - 1);
                invalidate();
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT && topFeaturesVisible && lastFocus == 1) {
                topSelection = Math.min(TOP_FEATURES.length - 1, topSelection + 1);
                invalidate();
            } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (!(topFeaturesVisible && lastFocus == 1)) {
                    // LEFT stops at the first column of each row; selected % 5 is 0 at slots 0 and
                    // 5.
                    if (selected % 5 != 0) selected--;
                }
                invalidate();
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (!(topFeaturesVisible && lastFocus == 1)) {
                    // RIGHT is capped only at the last slot, so in the two-row layout it wraps
                    // from the end of the first row: slot 4 → 5.
                    selected = Math.min(homeIconCount - 1, selected + 1);
                }
                invalidate();
            } else if (center) {
                if (topFeaturesVisible && lastFocus == 1) openTopFeature(topSelection);
                else {
                    // OK on an empty slot opens the grid to fill that slot; on a filled slot it
                    // launches the app.
                    ResolveInfo slot = slots[selected];
                    if (slot == null) {
                        slotTarget = selected;
                        state = APPS;
                        page = 0;
                        selected = 0;
                    } else {
                        launch(slot);
                    }
                }
                invalidate();
            }
            return true;
        }
        // The app grid is paged: selected is the cell on the current page and the app's list index
        // is page × perPage + selected.
        if (state == APPS) {
            int perPage = appsPerPage();
            int columns = appColumns();
            // Last page index. Example: 41 apps at 20 per page → (41 − 1) / 20 = 2, so pages 0 to
            // 2; an empty list gives 0.
            int maxPage = Math.max(0, (apps.size() - 1) / perPage);
            if (code == KeyEvent.KEYCODE_MENU) {
                openAppsContextMenu();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                // LEFT at the first column moves to the previous page and focuses its last cell.
                if (selected % columns > 0) selected--;
                else if (page > 0) {
                    page--;
                    selected = perPage - 1;
                }
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // RIGHT moves within the row only while another app exists; otherwise it goes to
                // the first cell of the next page.
                if (selected % columns < columns - 1 && page * perPage + selected + 1 < apps.size()) selected++;
                else if (page < maxPage) {
                    page++;
                    selected = 0;
                }
            } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                // UP from the top row moves to the same column on the last row of the previous
                // page. Example with 20 per page and 5 columns: cell 2 on page 1 → cell 2 + 15 =
                // 17 on page 0. On page 0 it leaves the grid.
                if (selected >= columns) selected -= columns;
                else if (page > 0) {
                    page--;
                    selected += perPage - columns;
                } else {
                    back();
                    return true;
                }
            } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                // DOWN from the bottom row goes to the same column on the next page's top row:
                // cell 17 → 17 − 15 = 2. That cell may be empty on a short last page, which is why
                // the OK branch checks the index.
                if (selected < perPage - columns) {
                    if (page * perPage + selected + columns < apps.size()) selected += columns;
                } else if (page < maxPage) {
                    page++;
                    selected -= perPage - columns;
                }
            } else if (center) {
                // Empty cells reached by paging have an index past the list, so OK does nothing
                // there.
                int absolute = page * perPage + selected;
                if (absolute < apps.size()) {
                    ResolveInfo app = apps.get(absolute);
                    // In pick mode the chosen app is saved into the target slot and focus returns
                    // home to that slot; otherwise the app launches.
                    if (slotTarget >= 0) {
                        saveSlot(slotTarget, app);
                        // Focus returns to the slot that was filled, as with a tap.
                        selected = slotTarget;
                        slotTarget = -1;
                        state = HOME;
                        lastFocus = 0;
                    } else {
                        launch(app);
                    }
                }
            }
            invalidate();
        } else if (state == SETTINGS) {
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                // The settings tiles form a grid of three columns. LEFT and RIGHT stay inside a
                // row, and RIGHT also stops at the last tile.
                if (selected % 3 > 0) selected--;
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (selected < SETTING_NAMES.length - 1 && selected % 3 < 2) selected++;
            } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                // UP and DOWN move three tiles and clamp to the ends. Example: DOWN from tile 10
                // gives min(11, 13) = 11, which also changes the column.
                selected = Math.max(0, selected - 3);
            } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                selected = Math.min(SETTING_NAMES.length - 1, selected + 3);
            } else if (center) {
                openSetting(selected);
            }
            invalidate();
        } else if (state == LANGUAGE) {
            // Rows 0, 1 and 2 map to "system", "zh" and "en". The choice is saved, then passed to
            // the host, and focus returns to the language tile, 7.
            if (code == KeyEvent.KEYCODE_DPAD_UP) selected = Math.max(0, selected - 1);
            else if (code == KeyEvent.KEYCODE_DPAD_DOWN) selected = Math.min(2, selected + 1);
            else if (center) {
                languageMode = selected == 0 ? "system" : selected == 1 ? "zh" : "en";
                getContext().getSharedPreferences("surface_state", Context.MODE_PRIVATE)
                        .edit().putString("language", languageMode).apply();
                actions.setAppLanguage(languageMode);
                state = SETTINGS;
                selected = 7;
            }
            invalidate();
        } else if (state == ICON_COUNT) {
            // UP picks row 0 (five slots) and DOWN picks row 1 (ten); OK saves the count and
            // returns to tile 8.
            if (code == KeyEvent.KEYCODE_DPAD_UP) selected = 0;
            else if (code == KeyEvent.KEYCODE_DPAD_DOWN) selected = 1;
            else if (center) {
                homeIconCount = selected == 0 ? 5 : 10;
                getContext().getSharedPreferences("surface_state", Context.MODE_PRIVATE)
                        .edit().putInt("home_icon_count", homeIconCount).apply();
                state = SETTINGS;
                selected = 8;
            }
            invalidate();
        } else if (state == APP_COUNT) {
            if (code == KeyEvent.KEYCODE_DPAD_UP) selected = 0;
            else if (code == KeyEvent.KEYCODE_DPAD_DOWN) selected = 1;
            else if (center) {
                // On this page row 0 means 20 apps per page and row 1 means 12, the reverse of the
                // count's size; openSetting maps it the same way when the page opens.
                appPageIconCount = selected == 0 ? 20 : 12;
                getContext().getSharedPreferences("surface_state", Context.MODE_PRIVATE)
                        .edit().putInt("app_page_icon_count", appPageIconCount).apply();
                state = SETTINGS;
                selected = 11;
            }
            invalidate();
        } else if (state == WEATHER) {
            // Three rows: 0 toggles automatic location and saves it, 1 opens the city picker
            // preset to the current city, and 2 flips the temperature unit and reports it to the
            // host.
            if (code == KeyEvent.KEYCODE_DPAD_UP) selected = Math.max(0, selected - 1);
            else if (code == KeyEvent.KEYCODE_DPAD_DOWN) selected = Math.min(2, selected + 1);
            else if (center) {
                if (selected == 0) {
                    autoWeather = !autoWeather;
                    getContext().getSharedPreferences("surface_state", Context.MODE_PRIVATE)
                            .edit().putBoolean("auto_weather", autoWeather).apply();
                } else if (selected == 1) {
                    state = CITY_PICKER;
                    cityInput = city;
                    selected = cityIndex();
                } else {
                    fahrenheit = !fahrenheit;
                    actions.setFahrenheit(fahrenheit);
                }
            }
            invalidate();
        } else if (state == CITY_PICKER) {
            // Typing edits cityInput freely, while the arrows move across the six-column grid and
            // replace cityInput with that city.
            int character = event.getUnicodeChar();
            // DEL is checked before the typed-character case, so it always removes the last
            // character instead of being added as text.
            if (code == KeyEvent.KEYCODE_DEL) {
                if (cityInput.length() > 0) cityInput = cityInput.substring(0, cityInput.length() - 1);
            } else if (center) {
                // OK with only blank text does nothing and stays on the picker. Otherwise the city
                // is saved under "weather_city", the weather is requested, and focus goes back to
                // the city row.
                String typed = cityInput.trim();
                if (typed.length() > 0) {
                    city = typed;
                    getContext().getSharedPreferences("surface_state", Context.MODE_PRIVATE)
                            .edit().putString("weather_city", typed).apply();
                    actions.requestWeather(typed);
                    state = WEATHER;
                    selected = 1;
                }
            } else if (character > 0 && !Character.isISOControl(character) && character < 0x10000) {
                // Accepts printable characters in the Basic Multilingual Plane. Arrow keys report
                // no Unicode character, so they fall through to the navigation cases below.
                cityInput += Character.toString((char) character);
            } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                // UP and DOWN move a whole row of six and clamp at the ends.
                selected = Math.max(0, selected - 6);
                cityInput = CITIES[selected];
            } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                selected = Math.min(CITIES.length - 1, selected + 6);
                cityInput = CITIES[selected];
            } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                // LEFT stays put at the start of a row.
                selected = selected % 6 != 0 ? selected - 1 : selected;
                cityInput = CITIES[selected];
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // RIGHT only stops at the last city, so it wraps rows: index 5 → 6.
                selected = Math.min(CITIES.length - 1, selected + 1);
                cityInput = CITIES[selected];
            }
            invalidate();
        } else if (state == SAVER) {
            if (code == KeyEvent.KEYCODE_DPAD_UP) selected = Math.max(0, selected - 1);
            else if (code == KeyEvent.KEYCODE_DPAD_DOWN) selected = Math.min(3, selected + 1);
            else if (center) {
                // Rows 0 to 2 store the mode and show it at once as a preview. Row 3 stores 3,
                // which turns the screensaver off, so resetIdle no longer arms the timer.
                if (selected < 3) {
                    saverMode = selected;
                    getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .edit().putInt("saver", saverMode).apply();
                    showSaver(true);
                } else {
                    getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .edit().putInt("saver", 3).apply();
                    saverMode = 3;
                    setNotice("屏保已关闭");
                }
            }
            invalidate();
        } else if (state == WALLPAPER) {
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (selected % 3 > 0) selected--;
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // RIGHT runs through the nine wallpapers in order and wraps rows (2 → 3); LEFT
                // stops at each row's first column.
                if (selected < wallpaperIndexes().size() - 1) selected++;
            } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                if (selected >= 3) selected -= 3;
            } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (selected + 3 < wallpaperIndexes().size()) selected += 3;
            } else if (center) chooseWallpaper();
            invalidate();
        } else if (state == FILES) {
            // UP and DOWN move one row and LEFT and RIGHT move eight. Math.max(0, …) keeps the
            // selection at 0 when the list is empty, where size − 1 would be −1.
            if (code == KeyEvent.KEYCODE_DPAD_UP) fileSelection = Math.max(0, fileSelection - 1);
            else if (code == KeyEvent.KEYCODE_DPAD_DOWN) fileSelection = Math.max(0, Math.min(files.size() - 1, fileSelection + 1));
            else if (code == KeyEvent.KEYCODE_DPAD_LEFT) fileSelection = Math.max(0, fileSelection - 8);
            else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) fileSelection = Math.max(0, Math.min(files.size() - 1, fileSelection + 8));
            else if (code == KeyEvent.KEYCODE_MENU) {
                // MENU opens the rename/delete menu for the focused entry, if one exists.
                if (fileSelection < files.size()) {
                    selectedFile = files.get(fileSelection);
                    state = FILE_MENU;
                    selected = 0;
                }
            } else if (center) activateFile();
            // Runs after every key so the focused row stays within the nine visible rows.
            adjustFileScroll();
            invalidate();
        } else if (state == FILE_MENU) {
            // The menu has two choices, so UP and DOWN toggle selected between 0 (rename) and 1
            // (delete).
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                selected = 1 - selected;
            } else if (center) {
                // Rename starts with the current name and the first key focused. Delete moves to
                // DELETE with selected still 1, which that dialog reads as cancel, so an OK
                // without moving keeps the file.
                if (selected == 0) {
                    renameText = selectedFile.getName();
                    state = RENAME;
                    selected = 0;
                } else state = DELETE;
            }
            invalidate();
        } else if (state == DELETE) {
            // selected 0 deletes, recursively for folders, then shows the outcome and reloads the
            // folder; 1 returns without deleting.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) selected = 1 - selected;
            else if (center) {
                if (selected == 0) {
                    setNotice(removeTree(selectedFile) ? "已删除" : "删除失败");
                    loadFiles(currentDir);
                }
                state = FILES;
            }
            invalidate();
        } else if (state == RENAME) {
            // The RENAME state hands every key to handleRenameKey, which drives the on-screen
            // keyboard.
            handleRenameKey(code, event, center);
            invalidate();
        }
        return true;
    }

    /**
     * Hides the quick-action bar and gives focus back to the slots before acting, so the home
     * screen looks right when the user returns. Index 4, and any other value, opens the settings
     * grid.
     */
    private void openTopFeature(int index) {
        topFeaturesVisible = false;
        lastFocus = 0;
        if (index == 0) actions.openSystemFeature("network");
        else if (index == 1) actions.cleanMemory();
        else if (index == 2) actions.openSystemFeature("source");
        else if (index == 3) actions.openSystemFeature("storage");
        else openSettings();
    }

    /**
     * Runs the action for a settings tile. Toggles and host calls leave the surface on SETTINGS,
     * while subpages set the state and put focus on the row for the current value.
     */
    private void openSetting(int index) {
        selected = index;
        if (index == 0) actions.setDefaultLauncher();
        else if (index == 1) {
            autoStart = !autoStart;
            actions.setAutoStart(autoStart);
        } else if (index == 2) {
            state = WEATHER;
            selected = 0;
        } else if (index == 3) {
            state = SAVER;
            // Opens with focus on the active mode, or on the first row when the screensaver is
            // off.
            selected = saverMode < 3 ? saverMode : 0;
        } else if (index == 4) {
            state = WALLPAPER;
            selected = 0;
        } else if (index == 5 || index == 6) {
            // Tiles 5 and 6 both ask the host to open the file browser; tile 6 asks for APK-only
            // mode. The surface state does not change here.
            actions.openFiles(index == 6);
        } else if (index == 7) {
            state = LANGUAGE;
            // Maps the stored language back to its row: "en" → 2, "zh" → 1, anything else → 0.
            selected = "en".equals(languageMode) ? 2 : "zh".equals(languageMode) ? 1 : 0;
        } else if (index == 8) {
            state = ICON_COUNT;
            selected = homeIconCount == 10 ? 1 : 0;
        } else if (index == 9) actions.openMeetingCast();
        else if (index == 10) state = ABOUT;
        else if (index == 11) {
            state = APP_COUNT;
            // Row 1 is the 12-per-page option, matching the APP_COUNT key handler.
            selected = appPageIconCount == 12 ? 1 : 0;
        }
        invalidate();
    }

    /**
     * Opens the uninstall menu only if the focused cell holds an app, so empty cells and an empty
     * list do nothing.
     */
    private void openAppsContextMenu() {
        int index = page * appsPerPage() + selected;
        if (index < 0 || index >= apps.size()) return;
        appsContextMenu = true;
        menuSelected = 0;
        invalidate();
    }

    /**
     * Checks the index again because the list may have changed since the menu opened. The menu
     * closes before the host is asked to uninstall the package.
     */
    private void uninstallSelectedApp() {
        int index = page * appsPerPage() + selected;
        if (index < 0 || index >= apps.size()) { appsContextMenu = false; return; }
        String packageName = apps.get(index).activityInfo.packageName;
        appsContextMenu = false;
        actions.uninstallApp(packageName);
    }

    /**
     * Maps a design-space point to a cell index on the current page, or −1 for the gaps between
     * tiles and for empty cells. The geometry must match drawApps.
     */
    private int appIndexAt(float touchX, float touchY) {
        int perPage = appsPerPage();
        int columns = appColumns();
        float startX = perPage == 12 ? 102f : 84f;
        float startY = perPage == 12 ? 165f : 117f;
        float tileW = perPage == 12 ? 244f : 208f;
        float stepX = perPage == 12? 274f : 224f;
        float tileH = perPage == 12 ? 100f : 82f;
        float stepY = perPage == 12 ? 160f : 132f;
        // Example with 20 per page: a touch at (200, 260) gives column (200 − 84) / 224 = 0 and
        // row (260 − 117) / 132 = 1. Its bottom limit is 117 + 132 + 82 + 38 = 369, so it hits
        // cell 5.
        int column = (int) ((touchX - startX) / stepX);
        int row = (int) ((touchY - startY) / stepY);
        if (column < 0 || column >= columns || row < 0 || row >= perPage / columns) return -1;
        // The hit area covers the tile and the label below it.
        if (touchX > startX + column * stepX + tileW || touchY > startY + row * stepY + tileH + 38f) return -1;
        int index = page * perPage + row * columns + column;
        // Returns the index on the page, not in the list; callers add page × perPage themselves.
        return index < apps.size() ? row * columns + column : -1;
    }

    /**
     * Focuses the right-clicked tile and opens its uninstall menu; clicks on gaps or empty cells
     * are ignored.
     */
    private void uninstallSelectedFromPointer(float touchX, float touchY) {
        int index = appIndexAt(touchX, touchY);
        if (index < 0) return;
        selected = index;
        appsContextMenu = true;
        menuSelected = 0;
        invalidate();
    }

    /**
     * Starts the exact launcher activity by component. Any exception, such as a missing or
     * disabled activity, shows a notice instead of crashing the launcher.
     */
    private void launch(ResolveInfo app) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app.activityInfo.packageName, app.activityInfo.name);
            // Needed because the activity is started from the view's Context rather than from an
            // activity being shown.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            setNotice("无法启动此应用");
        }
    }

    /**
     * Returns the grid position of the current city, or 0 when it is not one of the listed cities.
     */
    private int cityIndex() {
        for (int i = 0; i < CITIES.length; i++) if (CITIES[i].equals(city)) return i;
        return 0;
    }

    /**
     * Shows the saved screensaver mode full-screen. drawPreview chooses the effect from saverMode,
     * and clockRunnable redraws it every second.
     */
    private void showSaver(boolean preview) {
        state = PREVIEW;
        saverActive = true;
        invalidate();
    }

    /**
     * Folders open in place and keep the current mode. In APK mode, or for a name ending in
     * ".apk", the file goes to the host installer; anything else goes to the host's file opener.
     */
    private void activateFile() {
        if (fileSelection < 0 || fileSelection >= files.size()) return;
        File file = files.get(fileSelection);
        if (file.isDirectory()) loadFilesMode(file, isApkMode());
        else if (isApkMode() || file.getName().toLowerCase(Locale.US).endsWith(".apk"))
            actions.installApk(file);
        else actions.openFile(file);
    }

    /**
     * Keeps a window of nine rows around the selection. Example: fileSelection 12 with fileScroll
     * 0 gives 12 ≥ 9, so fileScroll becomes 4 and rows 4 to 12 show.
     */
    private void adjustFileScroll() {
        if (fileSelection < fileScroll) fileScroll = fileSelection;
        if (fileSelection >= fileScroll + 9) fileScroll = fileSelection - 8;
    }

    /**
     * Deletes depth-first, because a folder can only be removed once it is empty. It stops at the
     * first failure and returns false, and children already removed stay deleted.
     */
    private boolean removeTree(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) if (!removeTree(child)) return false;
        }
        return file.delete();
    }

    // Keys 0-39 form the on-screen keyboard; 40 is space, 41 deletes, 42 saves.
    private void handleRenameKey(int code, KeyEvent event, boolean center) {
        // Key index = row × 10 + column. The rows hold 10, 10, 9 and 7 letters, so indexes past a
        // row's length (29 and 37 to 39) are blank tiles that add nothing.
        String[] rows = {"1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM"};
        // LEFT and RIGHT move one key and run on across rows; UP and DOWN move ten and clamp to 0
        // to 42, so DOWN from key 35 lands on Save (42).
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) selected = Math.max(0, selected - 1);
        else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) selected = Math.min(42, selected + 1);
        else if (code == KeyEvent.KEYCODE_DPAD_UP) selected = Math.max(0, selected - 10);
        else if (code == KeyEvent.KEYCODE_DPAD_DOWN) selected = Math.min(42, selected + 10);
        else if (code == KeyEvent.KEYCODE_DEL) {
            if (renameText.length() > 0) renameText = renameText.substring(0, renameText.length() - 1);
        } else if (center) {
            // Keys under 40 add the letter at their row and column, after checking that the
            // position holds a character.
            if (selected < 40) {
                int row = selected / 10;
                int column = selected % 10;
                if (row < rows.length && column < rows[row].length()) renameText += rows[row].charAt(column);
            } else if (selected == 40) renameText += " ";
            else if (selected == 41) {
                if (renameText.length() > 0) renameText = renameText.substring(0, renameText.length() - 1);
            } else {
                // Save renames within the same parent folder, using the trimmed name. A blank name
                // returns to the list without renaming, and on success the folder is reloaded so
                // the new name shows.
                String requested = renameText.trim();
                if (requested.length() > 0) {
                    File target = new File(selectedFile.getParentFile(), requested);
                    setNotice(selectedFile.renameTo(target) ? "重命名成功" : "重命名失败");
                    loadFiles(currentDir);
                }
                state = FILES;
                selected = 0;
            }
        } else {
            // Physical keyboards can type directly, limited to printable ASCII.
            int character = event.getUnicodeChar();
            if (character > 0 && character < 128 && !Character.isISOControl(character))
                renameText += (char) character;
        }
    }

    /**
     * Applies the focused wallpaper: saves its resource id, starts the background decode and
     * returns to HOME with a notice. Out-of-range focus is ignored.
     */
    private void chooseWallpaper() {
        ArrayList<Integer> indexes = wallpaperIndexes();
        if (selected < 0 || selected >= indexes.size()) return;
        wallpaperId = WALLPAPERS[indexes.get(selected)];
        getContext().getSharedPreferences("surface_state", Context.MODE_PRIVATE)
                .edit().putInt("wallpaper", wallpaperId).apply();
        loadBackgroundAsync();
        state = HOME;
        setNotice("壁纸已应用");
    }

    /**
     * Lists the positions 0 to WALLPAPERS.length − 1 in order, so grid cell i shows wallpaper i.
     */
    private ArrayList<Integer> wallpaperIndexes() {
        ArrayList<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < WALLPAPERS.length; i++) indexes.add(i);
        return indexes;
    }

    /**
     * An empty condition, or one that only holds the weather provider's name, is replaced by a
     * generic "updated" text.
     */
    private String conditionName(String value) {
        return value == null || value.length() == 0 || value.equals("MET Norway") ? "天气已更新" : value;
    }

    /**
     * Paints the screen for the current state in design coordinates, then draws any pending notice
     * on top of it.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The scale is stored here for onTouchEvent, so touches map with the size from the latest
        // frame. The axes scale independently and may stretch the layout.
        scaleX = getWidth() / (float) W;
        scaleY = getHeight() / (float) H;
        canvas.save();
        canvas.scale(scaleX, scaleY);
        if (state == HOME) drawHome(canvas);
        else if (state == APPS) drawApps(canvas);
        else if (state == SETTINGS) drawSettings(canvas);
        else if (state == WEATHER) drawWeather(canvas);
        else if (state == CITY_PICKER) drawCities(canvas);
        else if (state == SAVER) drawSaverSettings(canvas);
        else if (state == WALLPAPER) drawWallpaper(canvas);
        else if (state == FILES) drawFiles(canvas);
        else if (state == FILE_MENU) drawFileMenu(canvas);
        else if (state == RENAME) drawRename(canvas);
        else if (state == DELETE) drawDelete(canvas);
        else if (state == PREVIEW) drawPreview(canvas);
        else if (state == ABOUT) drawAbout(canvas);
        else if (state == LANGUAGE) drawLanguage(canvas);
        else if (state == ICON_COUNT) drawIconCount(canvas);
        else if (state == APP_COUNT) drawAppCount(canvas);
        // The notice is drawn over every screen while its text is non-empty.
        if (notice.length() > 0) drawNotice(canvas);
        canvas.restore();
    }

    private void fill(Canvas canvas, int color, float left, float top, float right, float bottom) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Fills a rounded rectangle through the shared Path, which is reset on each call so shapes do
     * not pile up.
     */
    private void round(Canvas canvas, int color, float left, float top, float right, float bottom, float radius) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        RectF rect = new RectF(left, top, right, bottom);
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }

    /**
     * Translucent panel with a border that gets lighter and thicker when selected.
     */
    private void glass(Canvas canvas, float left, float top, float right, float bottom, boolean selected) {
        round(canvas, selected ? 0x9b55c9c0 : 0x6f20343d, left, top, right, bottom, 18);
        strokeRound(canvas, selected ? 0xffd9fff8 : 0x799bc8c9, left + 1, top + 1, right - 1,
                bottom - 1, 18, selected ? 3 : 1);
    }

    /**
     * Any page size other than 12 counts as 20, matching the two layouts: 12 cells in 4 columns,
     * or 20 in 5.
     */
    private int appsPerPage() {
        return appPageIconCount == 12 ? 12 : 20;
    }

    private int appColumns() {
        return appPageIconCount == 12 ? 4 : 5;
    }

    /**
     * Two gradient passes give the app grid its own light background instead of the wallpaper; the
     * shader is cleared afterwards so later fills are solid.
     */
    private void drawAppsBackground(Canvas canvas) {
        paint.setShader(new LinearGradient(0, 0, 0, H,
                0xffeaf5f7, 0xffc8dfe5, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, W, H, paint);
        paint.setShader(new LinearGradient(0, 0, W, H,
                0x22ffffff, 0x006aa6b4, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, W, H, paint);
        paint.setShader(null);
    }

    /**
     * Leaves the paint in FILL style, which later fill calls depend on.
     */
    private void strokeRound(Canvas canvas, int color, float left, float top, float right,
                             float bottom, float radius, float width) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        path.reset();
        path.addRoundRect(new RectF(left, top, right, bottom), radius, radius, Path.Direction.CW);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * "en" always means English. "system" means English whenever the device language is not
     * Chinese.
     */
    private boolean isEnglish() {
        return "en".equals(languageMode)
               || ("system".equals(languageMode) && !Locale.getDefault().getLanguage().toLowerCase(Locale.US).startsWith("zh"));
    }

    /**
     * english is paired by index with CITIES and must stay aligned with it. Names without a match
     * are returned unchanged.
     */
    private String cityLabel(String city) {
        if (!isEnglish()) return city;
        String[] english = {"Beijing", "Shanghai", "Guangzhou", "Shenzhen", "Chengdu", "Chongqing", "Wuhan", "Xi'an",
                "Hangzhou", "Nanjing", "Tianjin", "Qingdao", "Shenyang", "Harbin", "Kunming", "Xiamen", "Hong Kong", "Macau"};
        for (int i = 0; i < CITIES.length; i++) if (CITIES[i].equals(city)) return english[i];
        return city;
    }

    // Translates interface text to English when the English interface is active.
    private String ui(String value) {
        // In Chinese mode the text is returned as is, and null becomes empty so drawText never
        // receives null.
        if (value == null || !isEnglish()) return value == null ? "" : value;
        // Exact-match table from Chinese interface text to English. Text with no exact match goes
        // on to the prefix rules below.
        String[][] dictionary = {
                {"会议投屏", "Meeting cast"}, {"电脑浏览器分享屏幕", "Present from a computer browser"},
                {"请先安装配套应用：超级投屏", "Install the SuperCast companion app first"},
                {"会议投屏需要 Android 6.0 或更高版本", "Meeting cast requires Android 6.0 or later"},
                {"默认桌面", "Default launcher"}, {"重新激活为默认桌面", "Re-activate as default launcher"},
                {"开机自启动", "Start on boot"}, {"天气设置", "Weather"}, {"屏保设置", "Screensaver"},
                {"壁纸选择", "Wallpaper"}, {"文件管理", "File manager"}, {"APK 安装器", "APK installer"},
                {"关于", "About"}, {"语言", "Language"}, {"首页图标数量", "Home icon count"},
                {"下屏图标数量", "App screen icon count"}, {"感谢：MET Norway 天气数据服务", "Thanks: MET Norway weather service"}, {"超级桌面", "SuperHome"}, {"开机自动恢复超级Home", "Launch SuperHome at boot"},
                {"授予文件访问权限后再次打开", "Grant file access, then open again"},
                {"5 个", "5"}, {"10 个", "10"}, {"显示一行五个应用槽位", "Show one row with five apps"},
                {"显示两行共十个应用槽位", "Show two rows with ten apps"}, {"20 个", "20"},
                {"12 个", "12"}, {"显示 4 行 × 5 列应用", "Show 4 rows by 5 columns"},
                {"显示 3 行 × 4 列应用", "Show 3 rows by 4 columns"},
                {"下屏显示 20 或 12 个应用", "Choose 20 or 12 apps on the app screen"},
                {"网络连接", "Network"},
                {"内存清理", "Memory cleanup"}, {"信号来源", "Input source"}, {"存储设备", "Storage"},
                {"桌面设置", "Home settings"}, {"常用应用", "Favorite apps"}, {"添加应用", "Add app"},
                {"替换应用", "Replace app"}, {"清空槽位", "Clear slot"}, {"取消", "Cancel"},
                {"全部应用", "All apps"}, {"MENU 返回桌面", "MENU: return home"},
                {"上方显示五个快捷功能", "Five quick actions appear at the top"}, {"卸载应用", "Uninstall app"},
                {"右键 / MENU 卸载", "Right click / MENU to uninstall"},
                {"主屏幕与设备启动", "Home screen and startup"}, {"开机自动恢复超级桌面", "Launch SuperHome at boot"},
                {"MET Norway 天气服务", "Forecasts by MET Norway"}, {"闲置时自动显示", "Shown while idle"},
                {"自然风景照片", "Nature photographs"}, {"浏览和管理文件", "Browse and manage files"},
                {"本地 APK 安装", "Install APK files"},
                {"版本与开源信息", "Version and open-source notices"},
                {"设备所有者模式", "Device owner mode"}, {"已开启", "On"}, {"已关闭", "Off"},
                {"已授权", "Authorized"}, {"需设备所有者", "Device owner required"},
                {"跟随系统", "System default"}, {"中文", "Chinese"}, {"英文", "English"},
                {"已应用", "Applied"},
                {"应用语言", "App language"}, {"选择界面显示语言", "Choose the display language"},
                {"系统选择默认桌面", "Choose the default launcher in system settings"},
                {"此电视未提供该系统设置页面", "This TV does not provide that system settings page"},
                {"此系统未提供全文件访问设置", "This system does not provide the all-files access settings page"},
                {"需要文件访问权限，即将打开系统授权页面", "File access is required. Opening system permission settings"},
                {"文件访问权限已授予", "File access permission granted"},
                {"未授予文件访问权限，正在打开应用权限设置", "File access was not granted. Opening app permission settings"},
                {"请在系统设置中允许文件访问权限", "Allow file access in system settings"},
                {"未授予文件访问权限，请再次打开权限设置", "File access was not granted. Open permission settings again"},
                {"需先配置设备所有者", "Configure this app as device owner first"},
                {"无法进入锁定模式", "Unable to enter lock task mode"},
                {"天气网络暂不可用，已显示最近数据", "Weather network unavailable. Showing the latest saved data"},
                {"天气网络暂不可用，保留当前天气显示", "Weather network unavailable. Keeping the current weather display"},
                {"自动获取天气位置", "Use automatic weather location"},
                {"手动设置天气位置", "Choose weather location"},
                {"摄氏度 / 华氏度切换", "Temperature units"},
                {"天气来源：MET Norway Locationforecast", "Weather data: MET Norway Locationforecast"},
                {"按 MENU 返回设置", "MENU: back to settings"}, {"选择城市", "Choose city"},
                {"当前：", "Current: "}, {"选择城市后将更新天气", "Weather updates after selection"},
                {"开", "On"}, {"关", "Off"}, {"摄氏", "Celsius"}, {"华氏", "Fahrenheit"},
                {"‹  华氏  ›", "‹  Fahrenheit  ›"}, {"‹  摄氏  ›", "‹  Celsius  ›"},
                {"使用电视系统语言", "Use TV system language"},
                {"简体中文界面", "Simplified Chinese interface"},
                {"选择后立即应用并保存", "Select to apply and save"},
                {"阴，多云", "Cloudy, partly cloudy"}, {"阴", "Overcast"}, {"毛毛雨", "Drizzle"},
                {"天气已更新", "Weather updated"}, {"晴", "Clear"}, {"晴间多云", "Fair, partly cloudy"},
                {"多云", "Cloudy"}, {"有雨", "Rain"}, {"小雨", "Light rain"}, {"大雨", "Heavy rain"},
                {"降雪", "Snow"}, {"大雪", "Heavy snow"}, {"雾", "Fog"}, {"雷雨", "Thunderstorms"},
                {"雨夹雪", "Sleet"}, {"首页显示 5 或 10 个应用", "Home shows 5 or 10 apps"},
                {"选择全球城市", "Choose a global city"},
                {"输入英文或中文城市名，按 OK 查询全球天气", "Enter a city in English or Chinese, then press OK"},
                {"DEL 删除   OK 查询   返回取消", "DEL delete   OK search   Back cancel"},
                {"星空漫游", "Starfield"}, {"数字时钟", "Digital clock"}, {"风景照片轮播", "Scenic slideshow"},
                {"关闭屏保", "Disable screensaver"}, {"动态星空与柔和光点", "Animated stars and soft lights"},
                {"全屏时钟与日期", "Full-screen clock and date"}, {"使用内置自然风景照片", "Built-in nature photos"},
                {"屏幕闲置时保持桌面", "Keep the home screen while idle"},
                {"选择效果即可立即预览，返回后自动保存", "Select an effect to preview; it saves automatically"},
                {"按返回键结束预览", "Press Back to end preview"},
                {"选择图片后应用为桌面壁纸", "Select a photo to apply as wallpaper"},
                {"海洋与海岸", "Ocean and coast"}, {"湖泊", "Lake"}, {"雪山", "Snow mountains"},
                {"山峰", "Mountain peaks"}, {"森林", "Forest"}, {"晴空", "Clear sky"},
                {"草原", "Grassland"}, {"夜空", "Night sky"}, {"山谷瀑布", "Valley waterfall"},
                {"MET Norway 天气 · 自然风景屏保", "MET Norway weather and nature screensaver"},
                {"版本 1.0.0", "Version 1.0.0"}, {"超级Home", "SuperHome"},
                {"此位置不可访问", "Location is not accessible"}, {"无法读取此位置", "Cannot read this location"},
                {"此文件夹为空", "This folder is empty"}, {"文件夹", "Folder"},
                {"文件操作", "File actions"}, {"重命名", "Rename"}, {"删除", "Delete"},
                {"确认删除此文件？", "Delete this file?"}, {"删除失败", "Delete failed"},
                {"已删除", "Deleted"}, {"重命名成功", "Renamed successfully"},
                {"重命名失败", "Rename failed"}, {"空格", "Space"}, {"删除字符", "Delete character"},
                {"保存", "Save"}, {"MENU 取消", "MENU: cancel"}, {"取消：返回", "Cancel: back"},
                {"↑↓选择   OK 打开   MENU 操作   返回上级", "↑↓ Select   OK Open   MENU Actions   Back: parent folder"},
                {"没有可用的第三方应用", "No launchable apps found"},
                {"无法启动此应用", "Unable to launch this app"},
                {"没有可打开此文件的应用", "No app can open this file"},
                {"已提交安装", "Installation submitted"},
                {"应用内安装失败，尝试系统安装", "In-app installation failed; trying the system installer"},
                {"安装成功", "Installation successful"},
                {"请完成系统安装确认", "Complete the installation confirmation"},
                {"安装失败：", "Installation failed: "},
                {"暂时无法获取天气", "Weather is temporarily unavailable"}, {"壁纸已应用", "Wallpaper applied"},
                {"屏保已关闭", "Screensaver disabled"}, {"MET Norway 天气", "MET Norway weather"},
                {"未知", "Unknown"}, {"↑↓选择   OK 打开   MENU 返回", "↑↓ Select   OK Open   MENU: Home"},
                {"没有可卸载的应用", "No app to uninstall"}, {"系统未能打开卸载确认页面", "Unable to open the system uninstall confirmation page"},
                {"无法卸载此应用", "This app cannot be uninstalled"}
        };
        for (String[] pair : dictionary) if (pair[0].equals(value)) return pair[1];
        // Prefix rules keep the dynamic tail. "安装失败：" is 5 characters, "版本 " is 3 and "天气  " is 4,
        // so each substring starts right after its prefix.
        if (value.startsWith("安装失败：")) return "Installation failed: " + value.substring(5);
        if (value.startsWith("版本 ")) return "Version " + value.substring(3);
        if (value.startsWith("天气  ")) return "Weather  " + value.substring(4);
        if (value.startsWith("需先配置设备所有者")) return "Configure this app as device owner first";
        // Pulls out the count between the 3-character prefix and the 12-character suffix. For "已向
        // 5 个应用发送后台清理请求", length − 12 leaves substring(3, …) = "5".
        if (value.startsWith("已向 ") && value.endsWith(" 个应用发送后台清理请求")) {
            int count = value.length() - 12;
            return value.substring(3, count) + " apps received a background cleanup request";
        }
        // The city after the 3-character prefix is translated too.
        if (value.startsWith("当前：")) return "Current: " + cityLabel(value.substring(3));
        // Anything else is tried as a city name, which comes back unchanged if it is not in the
        // list.
        return cityLabel(value);
    }

    /**
     * Translates, then draws left-aligned at baseline y. The typeface is set back to plain on
     * every call.
     */
    private void text(Canvas canvas, String value, float x, float y, int size, int color) {
        value = ui(value);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(size);
        canvas.drawText(value, x, y, paint);
    }

    /**
     * Translates, then drops trailing characters until the text fits maxWidth (always leaving at
     * least one), and centres what is left. The size is set first so the measurement matches the
     * draw.
     */
    private void center(Canvas canvas, String value, float centerX, float y, int size, int color, float maxWidth) {
        value = ui(value);
        paint.setTextSize(size);
        while (value.length() > 1 && paint.measureText(value) > maxWidth) value = value.substring(0, value.length() - 1);
        paint.setColor(color);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        canvas.drawText(value, centerX - paint.measureText(value) / 2, y, paint);
    }

    /**
     * Draws the wallpaper cropped to fill the screen, or a flat colour before it loads. Dark
     * gradients are then added over the top 210 and bottom 190 units, behind the clock and the
     * slot row.
     */
    private void drawBackground(Canvas canvas) {
        if (background != null) drawCrop(canvas, background, 0, 0, W, H);
        else fill(canvas, 0xff254d5d, 0, 0, W, H);
        paint.setShader(new LinearGradient(0, 0, 0, 210, 0x8f07131c, 0x0007131c, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, W, 210, paint);
        paint.setShader(new LinearGradient(0, 530, 0, H, 0x0007131c, 0xb507131c, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 530, W, H, paint);
        paint.setShader(null);
    }

    /**
     * A ring, a hub and eight spokes 45° apart, from radius 14 to 20.
     */
    private void drawGear(Canvas canvas, float cx, float cy, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawCircle(cx, cy, 12, paint);
        canvas.drawCircle(cx, cy, 4, paint);
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * i / 4.0;
            canvas.drawLine(cx + (float) Math.cos(angle) * 14, cy + (float) Math.sin(angle) * 14,
                    cx + (float) Math.cos(angle) * 20, cy + (float) Math.sin(angle) * 20, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Two 90° arcs centred on straight up (225° to 315°) above a dot.
     */
    private void drawWifi(Canvas canvas, float cx, float cy, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        canvas.drawArc(new RectF(cx - 16, cy - 16, cx + 16, cy + 16), 225, 90, false, paint);
        canvas.drawArc(new RectF(cx - 10, cy - 10, cx + 10, cy + 10), 225, 90, false, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy + 10, 2, paint);
    }

    /**
     * The back button is drawn at the top-left; handleTap treats x < 120, y < 110 as a tap on it.
     */
    private void drawBack(Canvas canvas) {
        paint.setColor(WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(70, 65, 20, paint);
        paint.setColor(0xff333637);
        paint.setStrokeWidth(3);
        canvas.drawLine(77, 65, 63, 65, paint);
        canvas.drawLine(63, 65, 70, 58, paint);
        canvas.drawLine(63, 65, 70, 72, paint);
    }

    /**
     * Three overlapping circles on a rounded base form the cloud.
     */
    private void drawCloud(Canvas canvas, float cx, float cy) {
        paint.setColor(0xffe7f5fb);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx - 20, cy, 19, paint);
        canvas.drawCircle(cx, cy - 12, 27, paint);
        canvas.drawCircle(cx + 25, cy, 18, paint);
        round(canvas, 0xffe7f5fb, cx - 40, cy, cx + 43, cy + 20, 10);
    }

    /**
     * Picks the icon from characters in the condition text, checked in order. Text with both rain
     * and snow characters, such as "雨夹雪", therefore gets the rain icon.
     */
    private void drawWeatherIcon(Canvas canvas, float cx, float cy, String value) {
        value = value == null ? "" : value;
        if (value.contains("雨") || value.contains("雷")) {
            drawCloud(canvas, cx, cy - 8);
            paint.setColor(0xff72c8ef);
            paint.setStrokeWidth(4);
            for (int i = -1; i <= 1; i++) {
                canvas.drawLine(cx + i * 18, cy + 18, cx + i * 18 - 5, cy + 34, paint);
            }
        } else if (value.contains("雪")) {
            drawCloud(canvas, cx, cy - 8);
            paint.setColor(WHITE);
            for (int i = -1; i <= 1; i++) {
                canvas.drawCircle(cx + i * 18, cy + 25, 3, paint);
                canvas.drawCircle(cx + i * 18 - 5, cy + 37, 3, paint);
            }
        } else if (value.contains("雾")) {
            paint.setColor(0xffd9eef4);
            paint.setStrokeWidth(5);
            for (int i = -1; i <= 1; i++) {
                canvas.drawLine(cx - 38, cy + i * 12, cx + 38, cy + i * 12, paint);
            }
        } else if (value.contains("晴") && !value.contains("多云")) {
            // Clear without cloud gets a sun with eight rays. Text holding both "晴" and "多云" skips
            // this and gets the sun-behind-cloud icon in the next branch.
            paint.setColor(0xffffd15c);
            canvas.drawCircle(cx, cy, 22, paint);
            paint.setStrokeWidth(4);
            for (int i = 0; i < 8; i++) {
                double angle = Math.PI * i / 4.0;
                canvas.drawLine(cx + (float) Math.cos(angle) * 30, cy + (float) Math.sin(angle) * 30,
                        cx + (float) Math.cos(angle) * 40, cy + (float) Math.sin(angle) * 40, paint);
            }
        } else if (value.contains("多云")) {
            paint.setColor(0xffffd15c);
            canvas.drawCircle(cx - 10, cy - 13, 17, paint);
            drawCloud(canvas, cx + 8, cy + 3);
        } else {
            drawCloud(canvas, cx, cy);
        }
    }

    /**
     * The home screen: optional quick-action bar, clock, weather card, and five or ten app slots
     * in a five-column row.
     */
    private void drawHome(Canvas canvas) {
        drawBackground(canvas);
        if (topFeaturesVisible) drawTopFeatures(canvas);

        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // The clock moves down from y 42 to 91 while the quick-action bar covers the top.
        text(canvas, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()),
                W - 100, topFeaturesVisible ? 91 : 42, 24, WHITE);

        glass(canvas, 52, 107, 447, 328, false);
        text(canvas, displayTemperature() + "°" + (fahrenheit ? "F" : "C"), 73, 183, 62, WHITE);
        text(canvas, condition, 73, 219, 23, 0xffeaf4f4);
        text(canvas, "◉  " + cityLabel(city), 75, 289, 18, 0xffdaeeee);
        drawWeatherIcon(canvas, 365, 199, condition);

        text(canvas, "常用应用", 54, homeIconCount == 10 ? 443 : 488, 25, WHITE);
        int columns = 5;
        // Two rows use 82-unit tiles from y 465 with an 18-unit gap; one row uses 118-unit tiles
        // from y 510. onTouchEvent repeats these numbers to hit-test slots.
        int rows = homeIconCount == 10 ? 2 : 1;
        float iconSize = rows == 2 ? 82 : 118;
        float rowTop = rows == 2 ? 465 : 510;
        float rowGap = rows == 2 ? 18 : 0;
        for (int i = 0; i < homeIconCount; i++) {
            int row = i / columns;
            // Slots are 218 wide on a 242 stride starting at x 52; the top bar and tap handling
            // use the same stride.
            float left = 52 + (i % columns) * 242;
            float top = rowTop + row * (iconSize + rowGap);
            boolean selectedSlot = selected == i;
            round(canvas, selectedSlot ? 0xe52686d9 : 0xc617aa9b, left, top, left + 218, top + iconSize, 12);
            strokeRound(canvas, selectedSlot ? 0xffe8f7ff : 0x7795e1d9, left + 1, top + 1, left + 217,
                    top + iconSize - 1, 12, selectedSlot ? 3 : 1);
            // The icon tile sits centred at the top of the slot, 76 units in one row or 54 in two,
            // with the app icon inset by 4 on each side.
            float iconBox = rows == 2 ? 54 : 76;
            float iconLeft = left + 109 - iconBox / 2;
            float iconTop = top + 2;
            drawSlotIconTile(canvas, iconLeft, iconTop, (int) iconBox, selectedSlot);
            if (slots[i] != null) {
                drawAppIcon(canvas, slots[i], iconLeft + 4, iconTop + 4, (int) iconBox - 8, (int) iconBox - 8);
                center(canvas, appLabel(slots[i]), left + 109, top + iconSize - (rows == 2 ? 7 : 13),
                        rows == 2 ? 15 : 18, WHITE, 204);
            } else {
                // Empty slot: draw a plus sign in the icon tile.
                paint.setColor(0xffeef9f8);
                paint.setStrokeWidth(rows == 2 ? 6 : 9);
                canvas.drawLine(left + 109 - 19, iconTop + iconBox / 2, left + 109 + 19, iconTop + iconBox / 2, paint);
                canvas.drawLine(left + 109, iconTop + iconBox / 2 - 19, left + 109, iconTop + iconBox / 2 + 19, paint);
            }
        }

        // The slot menu rows start at y 280 on a 57-unit stride, which is what handleTap divides
        // by.
        if (slotMenu) {
            glass(canvas, 442, 255, 838, 465, false);
            String[] labels = {"替换应用", "清空槽位", "取消"};
            for (int i = 0; i < labels.length; i++) {
                glass(canvas, 482, 280 + i * 57, 798, 326 + i * 57, i == menuSelected);
                center(canvas, labels[i], 640, 311 + i * 57, 23, WHITE, 300);
            }
        }
    }

    /**
     * Five quick-action tiles on the slot stride, between y 16 and 82, the band handleTap checks.
     */
    private void drawTopFeatures(Canvas canvas) {
        int[] colors = {0xb855747a, 0xb8617675, 0xb855747a, 0xb85b737a, 0xb8676f70};
        for (int i = 0; i < TOP_FEATURES.length; i++) {
            float left = 52 + i * 242;
            boolean sel = lastFocus == 1 && topSelection == i;
            round(canvas, sel ? 0xe52bbda8 : colors[i], left, 16, left + 218, 82, 14);
            strokeRound(canvas, sel ? 0xffe8fffb : 0x6699c6c5,
                    left + 1, 17, left + 217, 81, 14, sel ? 3 : 1);
            drawFeatureIcon(canvas, i, left + 38, 49);
            center(canvas, TOP_FEATURES[i], left + 137, 57, 20, WHITE, 160);
        }
    }

    private void drawFeatureIcon(Canvas canvas, int index, float cx, float cy) {
        paint.setColor(WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        if (index == 0) drawWifi(canvas, cx, cy, WHITE);
        else if (index == 1) {
            canvas.drawRect(cx - 13, cy - 13, cx + 13, cy + 13, paint);
            canvas.drawLine(cx - 19, cy - 7, cx - 13, cy - 7, paint);
            canvas.drawLine(cx + 13, cy - 7, cx + 19, cy - 7, paint);
            canvas.drawLine(cx - 19, cy + 7, cx - 13, cy + 7, paint);
            canvas.drawLine(cx + 13, cy + 7, cx + 19, cy + 7, paint);
            canvas.drawLine(cx - 7, cy - 19, cx - 7, cy - 13, paint);
            canvas.drawLine(cx + 7, cy - 19, cx + 7, cy - 13, paint);
            canvas.drawLine(cx - 7, cy + 13, cx - 7, cy + 19, paint);
            canvas.drawLine(cx + 7, cy + 13, cx + 7, cy + 19, paint);
        } else if (index == 2) {
            canvas.drawRect(cx - 17, cy - 12, cx + 17, cy + 10, paint);
            canvas.drawLine(cx - 7, cy + 16, cx + 7, cy + 16, paint);
            canvas.drawLine(cx, cy + 10, cx, cy + 16, paint);
        } else if (index == 3) {
            canvas.drawRect(cx - 15, cy - 16, cx + 15, cy + 16, paint);
            canvas.drawLine(cx - 9, cy - 7, cx + 9, cy - 7, paint);
            canvas.drawLine(cx - 9, cy, cx + 9, cy, paint);
            canvas.drawLine(cx - 9, cy + 7, cx + 4, cy + 7, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            drawGear(canvas, cx, cy, WHITE);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Celsius is shown as stored. Fahrenheit is C × 9 / 5 + 32 rounded, for example 12 °C → 53.6 →
     * 54.
     */
    private String displayTemperature() {
        return String.valueOf(fahrenheit ? (int) Math.round(temperatureC * 9 / 5.0 + 32.0) : temperatureC);
    }

    /**
     * Caches each label by component the first time it is drawn.
     */
    private String appLabel(ResolveInfo app) {
        String key = component(app);
        String label = labelCache.get(key);
        if (label == null) {
            label = appLabel(app, getContext().getPackageManager());
            labelCache.put(key, label);
        }
        return label;
    }

    /**
     * If loading the label throws, the package name is shown instead; a null label becomes empty.
     */
    private String appLabel(ResolveInfo app, PackageManager packageManager) {
        try {
            CharSequence label = app.loadLabel(packageManager);
            return label == null ? "" : label.toString();
        } catch (RuntimeException ignored) {
            return app.activityInfo == null ? "" : app.activityInfo.packageName;
        }
    }

    /**
     * A drop shadow offset by (2, 4), then the tile and its border. Tiles 68 or wider get a 15
     * radius and smaller ones 11.
     */
    private void drawSlotIconTile(Canvas canvas, float left, float top, int size, boolean selected) {
        float radius = size >= 68 ? 15 : 11;
        round(canvas, 0x55313d42, left + 2, top + 4, left + size + 2, top + size + 4, radius);
        round(canvas, selected ? 0xff1c72bd : 0xff128f84, left, top, left + size, top + size, radius);
        strokeRound(canvas, selected ? 0xbaffffff : 0x667ff4e7, left + 1, top + 1,
                left + size - 1, top + size - 1, radius, 1.5f);
    }

    /**
     * Loads each icon once into iconCache and turns on filtering for bitmap icons so scaled icons
     * look smooth. If anything throws, a plain grey tile is drawn instead.
     */
    private void drawAppIcon(Canvas canvas, ResolveInfo app, float x, float y, int width, int height) {
        try {
            String key = component(app);
            Drawable drawable = iconCache.get(key);
            if (drawable == null) {
                drawable = app.loadIcon(getContext().getPackageManager());
                iconCache.put(key, drawable);
            }
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                bitmapDrawable.setAntiAlias(true);
                bitmapDrawable.setDither(true);
                bitmapDrawable.setFilterBitmap(true);
            }
            drawable.setBounds((int) x, (int) y, (int) (x + width), (int) (y + height));
            drawable.draw(canvas);
        } catch (Exception ignored) {
            round(canvas, 0xff627d86, x, y, x + width, y + height, 12);
        }
    }

    /**
     * Draws one page of the app grid; cell i shows list entry page × perPage + i, and cells past
     * the end of the list are drawn as empty tiles.
     */
    private void drawApps(Canvas canvas) {
        drawAppsBackground(canvas);
        round(canvas, 0x92ffffff, 48, 22, 1232, 698, 22);
        strokeRound(canvas, 0xaaffffff, 49, 23, 1231, 697, 22, 2);
        text(canvas, "全部应用", 82, 78, 25, 0xff315969);
        int perPage = appsPerPage();
        int columns = appColumns();
        // Rounds up. Example: 41 apps / 20 → 3 pages; an empty list still shows "1 / 1".
        int totalPages = Math.max(1, (apps.size() + perPage - 1) / perPage);
        text(canvas, (page + 1) + " / " + totalPages, 1148, 78, 19, 0xff466c75);
        // These geometry values are repeated in appIndexAt; changing one set without the other
        // breaks touch hit-testing.
        float startX = perPage == 12 ? 102 : 84;
        float startY = perPage == 12 ? 165 : 117;
        float tileWidth = perPage == 12 ? 244 : 208;
        float tileHeight = perPage == 12 ? 100 : 82;
        float stepX = perPage == 12 ? 274 : 224;
        float stepY = perPage == 12 ? 160 : 132;
        int iconSize = perPage == 12 ? 64 : 54;
        for (int i = 0; i < perPage; i++) {
            int index = page * perPage + i;
            float x = startX + (i % columns) * stepX;
            float y = startY + (i / columns) * stepY;
            boolean hasApp = index < apps.size();
            boolean selectedApp = selected == i;
            round(canvas, 0x1b173c45, x + 2, y + 5, x + tileWidth + 2, y + tileHeight + 5, 14);
            round(canvas, selectedApp ? 0xff2686d9 : 0xff17aa9b, x, y, x + tileWidth, y + tileHeight, 13);
            strokeRound(canvas, selectedApp ? WHITE : 0x55ffffff, x + 1, y + 1,
                    x + tileWidth - 1, y + tileHeight - 1, 13, selectedApp ? 4f : 1f);
            if (hasApp) {
                ResolveInfo resolve = apps.get(index);
                drawAppIconGlyph(canvas, resolve, x + (tileWidth - iconSize) / 2, y + (tileHeight - iconSize) / 2,
                        iconSize, iconSize);
                // The label sits 29 units below the tile and is trimmed to 14 units less than the
                // tile's width.
                center(canvas, appLabel(resolve), x + tileWidth / 2, y + tileHeight + 29,
                        19, 0xff365d66, labelWidth(tileWidth));
            }
        }
        if (apps.isEmpty()) center(canvas, "没有可用的第三方应用", 640, 390, 26, 0xff31586b, 700);
        text(canvas, "↑↓选择   OK 打开   右键 / MENU 卸载", 82, 673, 16, 0xff56757d);
        if (appsContextMenu) drawAppsContextMenu(canvas);
    }

    /**
     * Dims the grid and shows the focused app's name with uninstall and cancel rows. It relies on
     * openAppsContextMenu having checked that the focused cell holds an app.
     */
    private void drawAppsContextMenu(Canvas canvas) {
        fill(canvas, 0x99000000, 0, 0, W, H);
        round(canvas, 0xff263b43, 390, 220, 890, 500, 16);
        strokeRound(canvas, 0xffb9d9df, 391, 221, 889, 499, 16, 2);
        center(canvas, appLabel(apps.get(page * appsPerPage() + selected)), 640, 267, 22, WHITE, 450);
        String[] labels = {"卸载应用", "取消"};
        for (int i = 0; i < labels.length; i++) {
            float top = 300 + i * 76;
            round(canvas, i == menuSelected ? 0xff247c7b : 0xff344951, 440, top, 840, top + 60, 9);
            center(canvas, labels[i], 640, top + 38, 22, WHITE, 360);
        }
    }

    private float labelWidth(float tileWidth) { return tileWidth - 14; }

    /**
     * Same caching and fallback as drawAppIcon, but the fallback tile is pale to suit the light
     * grid background.
     */
    private void drawAppIconGlyph(Canvas canvas, ResolveInfo app, float x, float y, int width, int height) {
        try {
            String key = component(app);
            Drawable drawable = iconCache.get(key);
            if (drawable == null) {
                drawable = app.loadIcon(getContext().getPackageManager());
                iconCache.put(key, drawable);
            }
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                bitmapDrawable.setAntiAlias(true);
                bitmapDrawable.setDither(true);
                bitmapDrawable.setFilterBitmap(true);
            }
            drawable.setBounds((int) x, (int) y, (int) (x + width), (int) (y + height));
            drawable.draw(canvas);
        } catch (Exception ignored) {
            round(canvas, 0xffe4f0f2, x, y, x + width, y + height, 10);
        }
    }

    /**
     * The settings grid: three columns on a 386 stride and rows on a 112 stride from y 112, the
     * same numbers handleTap uses.
     */
    private void drawSettings(Canvas canvas) {
        drawDark(canvas);
        drawBack(canvas);
        center(canvas, "桌面设置", 640, 88, 38, WHITE, 600);
        String[] descriptions = {"主屏幕与设备启动", "开机自动恢复超级Home", "MET Norway 天气服务", "闲置时自动显示",
                "自然风景照片", "浏览和管理文件", "本地 APK 安装", "选择界面显示语言", "首页显示 5 或 10 个应用", "电脑浏览器分享屏幕",
                "版本与开源信息", "下屏显示 20 或 12 个应用"};
        for (int i = 0; i < SETTING_NAMES.length; i++) {
            int column = i % 3;
            // Integer division happens before the float is stored, so tiles 0 to 2 are row 0, 3 to
            // 5 are row 1, and so on.
            float row = i / 3;
            float x = 74 + column * 386;
            float y = 112 + row * 112;
            round(canvas, i == selected ? 0xff247c7b : 0xff363b3d, x, y, x + 356, y + 94, 10);
            round(canvas, SETTING_COLORS[i], x + 14, y + 14, x + 76, y + 76, 11);
            drawSettingIcon(canvas, i, x + 45, y + 45);
            text(canvas, SETTING_NAMES[i], x + 91, y + 39, 22, WHITE);
            String value = descriptions[i];
            // Four tiles show their current value in place of the fixed description; tile 1 also
            // gets an on/off switch whose knob moves right when on.
            if (i == 1) value = autoStart ? "已开启" : "已关闭";
            if (i == 7) value = "en".equals(languageMode) ? "英文" : "zh".equals(languageMode) ? "中文" : "跟随系统";
            if (i == 8) value = homeIconCount == 10 ? "10" : "5";
            if (i == 11) value = appPageIconCount == 12 ? "12 个" : "20 个";
            text(canvas, value, x + 91, y + 68, 16, 0xffc0c9ca);
            if (i == 1) {
                round(canvas, autoStart ? 0xff16b89e : 0xff6e7779, x + 304, y + 34, x + 340, y + 58, 13);
                paint.setColor(WHITE);
                canvas.drawCircle(x + (autoStart ? 330 : 314), y + 46, 9, paint);
            }
        }
        drawBrand(canvas);
        text(canvas, "MENU 返回桌面", 50, 680, 18, 0xffb8c1c2);
    }

    /**
     * A dot marks the saved language, while the highlight follows selected, so the two can differ
     * while moving.
     */
    private void drawLanguage(Canvas canvas) {
        drawDark(canvas);
        drawBack(canvas);
        center(canvas, "应用语言", 640, 118, 38, WHITE, 600);
        String[] names = {"跟随系统", "中文", "英文"};
        String[] details = {"使用电视系统语言", "简体中文界面", "English interface"};
        for (int i = 0; i < names.length; i++) {
            float y = 190 + i * 92;
            round(canvas, i == selected ? 0xff247c7b : 0xff3a3d3e, 222, y, 1058, y + 68, 9);
            text(canvas, names[i], 260, y + 30, 23, WHITE);
            text(canvas, details[i], 260, y + 54, 17, 0xffb7c0c1);
            boolean active = i == 0 && "system".equals(languageMode)
                             || i == 1 && "zh".equals(languageMode)
                             || i == 2 && "en".equals(languageMode);
            if (active) {
                paint.setColor(0xff438bec);
                canvas.drawCircle(1018, y + 34, 11, paint);
                paint.setColor(WHITE);
                canvas.drawCircle(1018, y + 34, 5, paint);
            }
        }
        text(canvas, "选择后立即应用并保存", 222, 585, 18, 0xffaeb5b6);
    }

    /**
     * Rows start at y 220 on a 105 stride; handleTap splits them at y 325.
     */
    private void drawIconCount(Canvas canvas) {
        drawDark(canvas);
        drawBack(canvas);
        center(canvas, "首页图标数量", 640, 118, 38, WHITE, 600);
        String[] names = {"5 个", "10 个"};
        String[] details = {"显示一行五个应用槽位", "显示两行共十个应用槽位"};
        for (int i = 0; i < names.length; i++) {
            float y = 220 + i * 105;
            round(canvas, i == selected ? 0xff247c7b : 0xff3a3d3e, 222, y, 1058, y + 76, 9);
            text(canvas, names[i], 260, y + 33, 24, WHITE);
            text(canvas, details[i], 260, y + 60, 17, 0xffb7c0c1);
            if (i == 0 && homeIconCount == 5 || i == 1 && homeIconCount == 10) {
                paint.setColor(0xff438bec);
                canvas.drawCircle(1018, y + 38, 11, paint);
                paint.setColor(WHITE);
                canvas.drawCircle(1018, y + 38, 5, paint);
            }
        }
        text(canvas, "选择后立即应用并保存", 222, 510, 18, 0xffaeb5b6);
    }

    /**
     * Same layout as the home-count page, but row 0 is 20 and row 1 is 12.
     */
    private void drawAppCount(Canvas canvas) {
        drawDark(canvas);
        drawBack(canvas);
        center(canvas, "下屏图标数量", 640, 118, 38, WHITE, 600);
        String[] names = {"20 个", "12 个"};
        String[] details = {"显示 4 行 × 5 列应用", "显示 3 行 × 4 列应用"};
        for (int i = 0; i < names.length; i++) {
            float y = 220 + i * 105;
            round(canvas, i == selected ? 0xff247c7b : 0xff3a3d3e, 222, y, 1058, y + 76, 9);
            text(canvas, names[i], 260, y + 33, 24, WHITE);
            text(canvas, details[i], 260, y + 60, 17, 0xffb7c0c1);
            if (i == 0 && appPageIconCount == 20 || i == 1 && appPageIconCount == 12) {
                paint.setColor(0xff438bec);
                canvas.drawCircle(1018, y + 38, 11, paint);
                paint.setColor(WHITE);
                canvas.drawCircle(1018, y + 38, 5, paint);
            }
        }
        text(canvas, "选择后立即应用并保存", 222, 510, 18, 0xffaeb5b6);
    }

    /**
     * One simple white icon per tile index; indexes 5 and 6 share one, and 8 and up share the
     * last.
     */
    private void drawSettingIcon(Canvas canvas, int index, float cx, float cy) {
        paint.setColor(WHITE);
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        if (index == 0) {
            canvas.drawCircle(cx, cy, 18, paint);
            canvas.drawLine(cx - 5, cy, cx + 5, cy, paint);
            canvas.drawLine(cx, cy - 5, cx, cy + 5, paint);
        } else if (index == 1) {
            canvas.drawCircle(cx, cy, 15, paint);
            canvas.drawLine(cx - 24, cy, cx + 24, cy, paint);
        } else if (index == 2) {
            canvas.drawCircle(cx, cy, 19, paint);
            canvas.drawLine(cx - 12, cy + 18, cx + 12, cy + 18, paint);
        } else if (index == 3) {
            canvas.drawCircle(cx, cy, 18, paint);
            canvas.drawLine(cx, cy - 12, cx, cy + 9, paint);
        } else if (index == 4) {
            canvas.drawRect(cx - 18, cy - 16, cx + 18, cy + 15, paint);
            canvas.drawLine(cx - 13, cy + 8, cx - 2, cy - 4, paint);
            canvas.drawLine(cx - 2, cy - 4, cx + 8, cy + 5, paint);
        } else if (index == 5 || index == 6) {
            canvas.drawRect(cx - 15, cy - 20, cx + 15, cy + 20, paint);
            canvas.drawLine(cx - 8, cy - 8, cx + 8, cy - 8, paint);
            canvas.drawLine(cx - 8, cy, cx + 8, cy, paint);
        } else if (index == 7) {
            canvas.drawCircle(cx, cy, 18, paint);
            canvas.drawLine(cx, cy - 11, cx, cy + 6, paint);
            canvas.drawCircle(cx, cy + 14, 2, paint);
        } else {
            canvas.drawCircle(cx, cy, 16, paint);
            canvas.drawLine(cx, cy - 25, cx, cy + 25, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Falls back to the "unknown" text if the package info cannot be read.
     */
    private String appVersionName() {
        try {
            return getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "未知";
        }
    }

    /**
     * Shows the logo, package name and installed version; a logo that fails to load is skipped and
     * the white frame stays empty.
     */
    private void drawAbout(Canvas canvas) {
        drawDark(canvas);
        drawBack(canvas);
        center(canvas, "关于", 640, 100, 38, WHITE, 550);
        round(canvas, WHITE, 550, 159, 730, 339, 8);
        try {
            Drawable logo = getResources().getDrawable(R.drawable.talvolix_icon);
            logo.setBounds(566, 175, 714, 323);
            logo.draw(canvas);
        } catch (Exception ignored) {
        }
        center(canvas, "超级桌面", 640, 405, 36, WHITE, 450);
        center(canvas, "com.talvolix.tvhome", 640, 445, 21, 0xffc4cccc, 600);
        center(canvas, "版本 " + appVersionName(), 640, 486, 20, 0xffc4cccc, 450);
        center(canvas, "感谢：MET Norway 天气数据服务", 640, 541, 19, 0xffaeb8b9, 650);
        drawBrand(canvas);
    }

    /**
     * The small logo badge drawn in the bottom-right corner of the settings and about screens; a
     * load failure is ignored.
     */
    private void drawBrand(Canvas canvas) {
        round(canvas, WHITE, 1057, 624, 1112, 679, 4);
        try {
            Drawable logo = getResources().getDrawable(R.drawable.talvolix_icon);
            logo.setBounds(1064, 631, 1105, 672);
            logo.draw(canvas);
        } catch (Exception ignored) {
        }
        text(canvas, "vendor.example", 1123, 661, 19, WHITE);
    }

    private void drawDark(Canvas canvas) {
        fill(canvas, 0xff292c2d, 0, 0, W, H);
    }

    /**
     * Rows start at y 234, 315 and 396 and are 66 high; handleTap splits them at y 300 and 380.
     */
    private void drawWeather(Canvas canvas) {
        drawDark(canvas);
        drawBack(canvas);
        center(canvas, "天气设置", 640, 137, 40, WHITE, 550);
        weatherRow(canvas, 0, "自动获取天气位置", autoWeather ? "开" : "关", 234);
        weatherRow(canvas, 1, "手动设置天气位置", city + "    ›", 315);
        weatherRow(canvas, 2, "摄氏度 / 华氏度切换", fahrenheit ? "‹  华氏  ›" : "‹  摄氏  ›", 396);
        text(canvas, "天气来源：MET Norway Locationforecast", 222, 523, 18, 0xffaab0b1);
        text(canvas, "按 MENU 返回设置", 222, 565, 16, 0xff93999a);
    }

    /**
     * Row 0 draws a switch from autoWeather; the other rows draw their value text at x 925.
     */
    private void weatherRow(Canvas canvas, int index, String label, String value, float y) {
        round(canvas, index == selected ? 0xff5d6061 : 0xff3a3d3e, 222, y, 1058, y + 66, 10);
        text(canvas, label, 250, y + 42, 22, 0xffd6d8d8);
        if (index == 0) {
            round(canvas, autoWeather ? 0xff387bea : 0xff6b7071, 981, y + 20, 1034, y + 47, 14);
            paint.setColor(WHITE);
            canvas.drawCircle(autoWeather ? 1018 : 997, y + 33, 10, paint);
        } else {
            // The value goes through ui and is drawn with the paint's current typeface and style.
            value = ui(value);
            paint.setTextSize(20);
            paint.setColor(0xffd6d8d8);
            canvas.drawText(value, 925, y + 42, paint);
        }
    }

    /**
     * Shows the text being typed with a trailing cursor, above a 6-column by 3-row grid of cities
     * that handleTap maps with the same 162 × 70 stride.
     */
    private void drawCities(Canvas canvas) {
        drawDark(canvas);
        drawBack(canvas);
        center(canvas, "选择全球城市", 640, 103, 36, WHITE, 600);
        round(canvas, 0xff3a3e40, 164, 128, 1116, 190, 8);
        text(canvas, cityInput + "_", 190, 168, 24, WHITE);
        text(canvas, "输入英文或中文城市名，按 OK 查询全球天气", 164, 218, 18, 0xffbfc7c8);
        for (int i = 0; i < CITIES.length; i++) {
            float x = 164 + (i % 6) * 162;
            float y = 245 + (i / 6) * 70;
            round(canvas, selected == i ? 0xff3587e8 : 0xff3a3e40, x, y, x + 144, y + 54, 9);
            center(canvas, CITIES[i], x + 72, y + 35, 20, WHITE, 132);
        }
        text(canvas, "DEL 删除   OK 查询   返回取消", 164, 590, 18, 0xffaeb5b6);
    }

    /**
     * A dot marks the saved mode; when the screensaver is off (mode 3) it marks the last row.
     */
    private void drawSaverSettings(Canvas canvas) {
        drawDark(canvas);
        drawBack(canvas);
        center(canvas, "屏保设置", 640, 116, 39, WHITE, 600);
        String[] names = {"星空漫游", "数字时钟", "风景照片轮播", "关闭屏保"};
        String[] details = {"动态星空与柔和光点", "全屏时钟与日期", "使用内置自然风景照片", "屏幕闲置时保持桌面"};
        for (int i = 0; i < names.length; i++) {
            float y = 183 + i * 92;
            round(canvas, i == selected ? 0xff5d6061 : 0xff3a3d3e, 222, y, 1058, y + 68, 9);
            text(canvas, names[i], 250, y + 29, 22, WHITE);
            text(canvas, details[i], 250, y + 54, 17, 0xffb7c0c1);
            if (saverMode == i) {
                paint.setColor(0xff438bec);
                canvas.drawCircle(1018, y + 34, 11, paint);
                paint.setColor(WHITE);
                canvas.drawCircle(1018, y + 34, 5, paint);
            }
        }
        text(canvas, "选择效果即可立即预览，返回后自动保存", 222, 605, 18, 0xffaeb5b6);
    }

    /**
     * A 3 × 3 grid of cropped thumbnails on a 375 × 205 stride from (95, 80), the numbers
     * handleTap uses.
     */
    private void drawWallpaper(Canvas canvas) {
        drawDark(canvas);
        drawBack(canvas);
        center(canvas, "壁纸选择", 640, 58, 32, WHITE, 500);
        ArrayList<Integer> indexes = wallpaperIndexes();
        for (int i = 0; i < indexes.size(); i++) {
            int column = i % 3;
            int row = i / 3;
            float x = 95 + column * 375;
            float y = 80 + row * 205;
            int resource = indexes.get(i);
            // Thumbnails are decoded on first draw on the UI thread and kept for later frames.
            Bitmap thumbnail = decodeThumbnail(WALLPAPERS[resource]);
            if (thumbnail != null) drawCrop(canvas, thumbnail, x, y, x + 340, y + 170);
            else round(canvas, 0xff343839, x, y, x + 340, y + 170, 8);
            if (selected == i) {
                round(canvas, 0x22000000, x, y, x + 340, y + 170, 8);
                strokeRound(canvas, WHITE, x - 3, y - 3, x + 343, y + 173, 8, 3);
            }
            center(canvas, WALL_NAMES[resource], x + 170, y + 194, 18, WHITE, 324);
        }
        text(canvas, "选择图片后应用为桌面壁纸", 95, 692, 17, 0xffafb4b5);
    }

    /**
     * Finds the resource's slot in WALLPAPERS and decodes it once at 1/4 size. A failed decode
     * stays null and is tried again on the next call; an unknown resource returns null.
     */
    private Bitmap decodeThumbnail(int resource) {
        for (int i = 0; i < WALLPAPERS.length; i++) {
            if (WALLPAPERS[i] == resource) {
                if (thumbnailCache[i] == null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    try { thumbnailCache[i] = BitmapFactory.decodeResource(getResources(), resource, options); }
                    catch (Exception ignored) { }
                }
                return thumbnailCache[i];
            }
        }
        return null;
    }

    /**
     * Shows up to nine entries from fileScroll on a 50-unit stride from y 164, plus the path and
     * any error or empty message.
     */
    private void drawFiles(Canvas canvas) {
        drawDark(canvas);
        drawBack(canvas);
        center(canvas, isApkMode() ? "APK 安装器" : "文件管理", 640, 85, 36, WHITE, 650);
        text(canvas, currentDir == null ? "" : currentDir.getAbsolutePath(), 150, 128, 17, 0xffb3babb);
        round(canvas, 0xff3a3e40, 128, 153, 1152, 628, 8);
        if (fileError.length() > 0) center(canvas, fileError, 640, 343, 24, 0xffd9dddd, 900);
        else if (files.isEmpty()) center(canvas, "此文件夹为空", 640, 350, 23, 0xffc0c6c7, 800);
        for (int i = 0; i < 9; i++) {
            int index = fileScroll + i;
            if (index >= files.size()) break;
            File file = files.get(index);
            float y = 164 + i * 50;
            round(canvas, index == fileSelection ? 0xff3c7c80 : 0x003a3e40, 144, y, 1136, y + 43, 5);
            text(canvas, file.isDirectory() ? "▣" : "▤", 164, y + 30, 22,
                    file.isDirectory() ? 0xff66c8b8 : 0xff73a6ef);
            String name = file.getName();
            // The size is set before trimming so that names are measured at the size they are
            // drawn at, cut to 650 units.
            paint.setTextSize(20);
            while (name.length() > 1 && paint.measureText(name) > 650) name = name.substring(0, name.length() - 1);
            text(canvas, name, 205, y + 29, 20, WHITE);
            text(canvas, file.isDirectory() ? "文件夹" : formatBytes(file.length()), 890, y + 28, 16, 0xffaeb6b7);
            text(canvas, "›", 1080, y + 30, 25, 0xffb9c1c2);
        }
        text(canvas, "↑↓选择   OK 打开   MENU 操作   返回上级", 150, 657, 18, 0xffc0c7c8);
    }

    /**
     * Below 1 MiB the KB value is truncated by integer division (1536 → "1 KB"); larger sizes show
     * one decimal (5,242,880 → "5.0 MB").
     */
    private String formatBytes(long size) {
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return size / 1024 + " KB";
        return String.format(Locale.US, "%.1f MB", size / 1048576f);
    }

    /**
     * Draws over the file list with only the focused action's name in large text; UP and DOWN
     * switch which one shows.
     */
    private void drawFileMenu(Canvas canvas) {
        drawFiles(canvas);
        fill(canvas, 0x99000000, 0, 0, W, H);
        round(canvas, 0xff303536, 420, 235, 860, 485, 10);
        center(canvas, selected == 0 ? "重命名" : "删除", 640, 310, 28, WHITE, 380);
        center(canvas, "文件操作", 640, 270, 19, 0xffafb9ba, 380);
        center(canvas, "取消：返回", 640, 445, 17, 0xffb9c0c1, 380);
    }

    private void drawDelete(Canvas canvas) {
        drawFiles(canvas);
        fill(canvas, 0x99000000, 0, 0, W, H);
        round(canvas, 0xff303536, 360, 245, 920, 475, 10);
        center(canvas, "确认删除此文件？", 640, 310, 28, WHITE, 520);
        // Only the focused choice is drawn: delete in red on the left, or cancel on the right,
        // matching the left/right split in handleTap.
        center(canvas, selected == 0 ? "删除" : "取消", selected == 0 ? 530 : 750,
                410, 22, selected == 0 ? 0xffff6565 : WHITE, 160);
    }

    /**
     * Shows the typed name and a 10-column grid of 40 keys, with action keys 40 to 42 below; tiles
     * past a row's length have no letter.
     */
    private void drawRename(Canvas canvas) {
        drawDark(canvas);
        drawBack(canvas);
        center(canvas, "重命名", 640, 96, 36, WHITE, 600);
        round(canvas, 0xff3b4041, 160, 125, 1120, 184, 8);
        text(canvas, renameText + "_", 183, 164, 24, WHITE);
        String[] rows = {"1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM"};
        for (int i = 0; i < 40; i++) {
            int row = i / 10;
            int column = i % 10;
            float x = 175 + column * 94;
            float y = 213 + row * 75;
            round(canvas, selected == i ? 0xff3587e8 : 0xff3d4243, x, y, x + 80, y + 58, 7);
            if (column < rows[row].length())
                center(canvas, String.valueOf(rows[row].charAt(column)), x + 40, y + 39, 22, WHITE, 72);
        }
        String[] actions = {"空格", "删除字符", "保存"};
        for (int i = 0; i < actions.length; i++) {
            float x = 300 + i * 235;
            round(canvas, selected == 40 + i ? 0xff3587e8 : 0xff3d4243, x, 530, x + 200, 586, 8);
            center(canvas, actions[i], x + 100, 566, 20, WHITE, 180);
        }
        text(canvas, "MENU 取消", 175, 630, 17, 0xffafb7b8);
    }

    /**
     * Mode 2 shows a rotating photo; modes 0 and 1 draw on black. clockRunnable redraws every
     * second, so movement happens in one-second steps.
     */
    private void drawPreview(Canvas canvas) {
        if (saverMode == 2) {
            drawBackground(canvas);
            // A new photo every 6000 ms: the 6-second count modulo 9 picks the wallpaper, so the
            // cycle repeats every 54 s.
            long slot = System.currentTimeMillis() / 6000;
            Bitmap photo = decodeThumbnail(WALLPAPERS[(int) (slot % WALLPAPERS.length)]);
            if (photo != null) drawCrop(canvas, photo, 0, 0, W, H);
            text(canvas, "风景照片轮播", 50, 70, 22, WHITE);
        } else {
            fill(canvas, 0xff000000, 0, 0, W, H);
            String title; float titleY; int titleSize; int titleColor;
            if (saverMode == 0) {
                for (int i = 0; i < starX.length; i++) {
                    paint.setColor(i % 5 == 0 ? 0xffd0ebff : 0xff8eaabd);
                    // Each star drifts right by time / 80, about 12.5 units per second, and wraps
                    // at the screen width.
                    float x = (starX[i] + System.currentTimeMillis() / 80 + i * 3) % W;
                    canvas.drawCircle(x, starY[i], i % 3 == 0 ? 2 : 1, paint);
                }
                title = "星空漫游"; titleY = 362; titleSize = 38; titleColor = WHITE;
            } else {
                center(canvas, new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()),
                        640, 360, 92, WHITE, 800);
                title = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                titleY = 411; titleSize = 26; titleColor = 0xffd5dadd;
            }
            center(canvas, title, 640, titleY, titleSize, titleColor, 500);
        }
        center(canvas, "按返回键结束预览", 640, 685, 17, 0xffb6babc, 500);
    }

    // Draws the bitmap scaled to cover the target rectangle, cropping the centre.
    private void drawCrop(Canvas canvas, Bitmap image, float left, float top, float right, float bottom) {
        float imageWidth = image.getWidth();
        float imageHeight = image.getHeight();
        float targetWidth = right - left;
        float targetHeight = bottom - top;
        // Scales by the larger ratio so the target is covered, then takes a centred source
        // rectangle. Example: a 640×360 image into 340×170 gives scale max(0.531, 0.472) = 0.531;
        // the source is 640×320, so rows 20 to 340 are used.
        float scale = Math.max(targetWidth / imageWidth, targetHeight / imageHeight);
        float sourceWidth = targetWidth / scale;
        float sourceHeight = targetHeight / scale;
        Rect source = new Rect((int) ((imageWidth - sourceWidth) / 2), (int) ((imageHeight - sourceHeight) / 2),
                               (int) ((imageWidth + sourceWidth) / 2), (int) ((imageHeight + sourceHeight) / 2));
        paint.setFilterBitmap(true);
        canvas.drawBitmap(image, source, new RectF(left, top, right, bottom), paint);
    }

    private void drawNotice(Canvas canvas) {
        // The panel width is capped at 920 px. center() then trims the text to 20 px less than the
        // panel. The text is measured as center() draws it: translated, at 20 px.
        paint.setTextSize(20);
        // Example: text measuring 300 gives a 375-wide panel centred on 640, from x 452.5 to
        // 827.5.
        float width = Math.min(920, paint.measureText(ui(notice)) + 75);
        round(canvas, 0xe52d3435, (W - width) / 2, 612, (W + width) / 2, 674, 10);
        center(canvas, notice, 640, 651, 20, WHITE, width - 20);
    }

    private int wallpaperResourceAt(int position) {
        ArrayList<Integer> indexes = wallpaperIndexes();
        if (position < 0 || position >= indexes.size()) return 0;
        return WALLPAPERS[indexes.get(position)];
    }

    private void adjustGridPage(int direction) {
        int perPage = appsPerPage();
        int maxPage = Math.max(0, (apps.size() - 1) / perPage);
        page = Math.max(0, Math.min(maxPage, page + direction));
    }

    /**
     * Entry point for the host to open the file browser in normal or APK-only mode, starting at
     * the storage root.
     */
    public void openFilesMode(boolean apkOnly) {
        state = FILES;
        selected = 0;
        fileSelection = 0;
        loadFilesMode(actions.getStorageRoot(), apkOnly);
        invalidate();
    }

    /**
     * Opens the settings grid with the first tile focused.
     */
    private void openSettings() {
        state = SETTINGS;
        selected = 0;
        invalidate();
    }

    /**
     * Converts touches to design units. The down records where and when the press started, and the
     * up decides between a home-slot tap or long press, a right-click menu, or handleTap. It
     * returns true for every event.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() / scaleX;
        float y = event.getY() / scaleY;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            downTime = System.currentTimeMillis();
            // A right-button press clears no flags, so a suppressed release from
            // onGenericMotionEvent survives until its up.
            secondaryPointerDown = (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0;
            if (!secondaryPointerDown) suppressPointerRelease = false;
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // A right button on either the down or the up counts, and in the app grid it opens the
            // uninstall menu at the pointer instead of tapping.
            boolean releasedSecondary = secondaryPointerDown
                                        || (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0;
            secondaryPointerDown = false;
            if (state == APPS && releasedSecondary) {
                uninstallSelectedFromPointer(x, y);
                return true;
            }
            // Drops the up after a right-button press already handled in onGenericMotionEvent, so
            // it does not also act as a tap.
            if (suppressPointerRelease) {
                suppressPointerRelease = false;
                return true;
            }
            long duration = System.currentTimeMillis() - downTime;
            if (state == HOME) {
                int columns = 5;
                int rows = homeIconCount == 10 ? 2 : 1;
                float iconSize = rows == 2 ? 82 : 118;
                float rowTop = rows == 2 ? 465 : 510;
                float rowGap = rows == 2 ? 18 : 0;
                // The row comes from where the press started and the column from where it ended.
                // Example with one row: down at y 560 → row 0; release at x 300 → column (300 −
                // 52) / 242 = 1, so slot 1.
                if (downY >= rowTop && downY < rowTop + rows * (iconSize + rowGap)) {
                    int tappedColumn = (int) ((x - 52) / 242);
                    int tappedRow = (int) ((downY - rowTop) / (iconSize + rowGap));
                    int tappedSlot = tappedRow * columns + tappedColumn;
                    if (tappedColumn >= 0 && tappedColumn < columns && tappedSlot < homeIconCount) {
                        selected = tappedSlot;
                        // A long press opens the slot menu instead of launching.
                        if (duration > 500) {
                            slotMenu = true;
                            menuSelected = 0;
                        } else if (slots[selected] == null) {
                            slotTarget = selected;
                            state = APPS;
                            page = 0;
                            selected = 0;
                        } else {
                            launch(slots[selected]);
                        }
                        invalidate();
                        return true;
                    }
                }
            }
            handleTap(x, y);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            secondaryPointerDown = false;
            suppressPointerRelease = false;
        }
        return true;
    }

    /**
     * A mouse right-button press in the app grid opens the uninstall menu right away and sets the
     * flag so the matching up is ignored.
     */
    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        if (state == APPS && event.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS
                && (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0) {
            uninstallSelectedFromPointer(event.getX() / scaleX, event.getY() / scaleY);
            suppressPointerRelease = true;
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Handles a tap in design coordinates for the current screen. Most screens map it through the
     * same grid numbers their draw method uses, and the top-left corner acts as back.
     */
    private void handleTap(float x, float y) {
        if (state == HOME) {
            if (topFeaturesVisible && y >= 16 && y <= 82 && x >= 52 && x <= 1240) {
                // Picks the quick action by the slot stride, capped at the last tile. Example: x
                // 1000 → (1000 − 52) / 242 = 3, storage.
                topSelection = Math.min(TOP_FEATURES.length - 1, (int) ((x - 52) / 242));
                lastFocus = 1;
                openTopFeature(topSelection);
                return;
            }
            // A tap on the weather card shows a notice with the temperature and condition.
            if (x >= 52 && x <= 447 && y >= 107 && y <= 328) {
                setNotice("天气  " + displayTemperature() + "  " + condition);
                return;
            }
            if (slotMenu) {
                // Rows start at y 280 on a 57 stride: y 350 → item 1 (clear). Casting rounds
                // toward zero, so a tap a little above the first row also counts as item 0.
                int item = (int) ((y - 280) / 57);
                // Taps outside the three menu rows act as cancel.
                if (item < 0 || item > 2) item = 2;
                if (item == 0) {
                    slotTarget = selected;
                    state = APPS;
                    page = 0;
                    selected = 0;
                } else if (item == 1) {
                    clearSlot(selected);
                }
                slotMenu = false;
                invalidate();
            }
            invalidate();
        } else if (state == APPS) {
            if (appsContextMenu) {
                // The two menu rows cover y 300 to 360 and 376 to 436; a tap at y < 370
                // uninstalls, and anything else in the band or outside it closes the menu.
                if (x >= 420 && x <= 860 && y >= 300 && y < 436) {
                    if (y < 370) uninstallSelectedApp();
                    else appsContextMenu = false;
                } else appsContextMenu = false;
                invalidate();
                return;
            }
            // The top-right corner, around the page counter, leaves the grid.
            if (y < 96 && x > W - 310) { back(); return; }
            int index = appIndexAt(x, y);
            if (index >= 0) {
                selected = index;
                int absolute = page * appsPerPage() + selected;
                if (slotTarget >= 0) {
                    saveSlot(slotTarget, apps.get(absolute));
                    selected = slotTarget;
                    slotTarget = -1;
                    state = HOME;
                    lastFocus = 0;
                } else launch(apps.get(absolute));
                invalidate();
            }
        } else if (state == SETTINGS) {
            // The back circle in the top-left corner goes back() to HOME, focused on the first slot:
            // the tile index can be past the slots.
            if (x < 120 && y < 110) { back(); return; }
            // The column and row are clamped to the grid, so a tap in a margin picks the nearest
            // tile; an index past the last tile is ignored.
            int column = Math.max(0, Math.min(2, (int) ((x - 74) / 386)));
            int row = Math.max(0, Math.min(3, (int) ((y - 112) / 112)));
            int index = row * 3 + column;
            if (index < SETTING_NAMES.length) openSetting(index);
        } else if (state == WEATHER) {
            if (x < 120 && y < 110) { back(); return; }
            // y < 300 is the location toggle, y < 380 the city row, and anything lower the unit
            // toggle.
            int row = y < 300 ? 0 : y < 380 ? 1 : 2;
            selected = row;
            if (row == 0) {
                autoWeather = !autoWeather;
                getContext().getSharedPreferences("surface_state", Context.MODE_PRIVATE)
                        .edit().putBoolean("auto_weather", autoWeather).apply();
            } else if (row == 1) { state = CITY_PICKER; selected = cityIndex(); }
            else {
                fahrenheit = !fahrenheit;
                actions.setFahrenheit(fahrenheit);
            }
            invalidate();
        } else if (state == CITY_PICKER) {
            // A tap picks a city and requests its weather at once, then returns to the weather
            // page.
            int column = Math.max(0, Math.min(5, (int) ((x - 164) / 162)));
            int row = Math.max(0, Math.min(2, (int) ((y - 245) / 70)));
            int index = row * 6 + column;
            if (index < CITIES.length) {
                selected = index;
                cityInput = CITIES[index];
                city = cityInput;
                actions.requestWeather(cityInput);
                state = WEATHER;
                selected = 1;
            }
            invalidate();
        } else if (state == SAVER) {
            if (x < 120 && y < 110) { back(); return; }
            // Rows are on a 92 stride from y 183 and clamped to 0 to 3; rows 0 to 2 preview the
            // mode and row 3 turns the screensaver off.
            int row = Math.max(0, Math.min(3, (int) ((y - 183) / 92)));
            selected = row;
            if (row < 3) {
                saverMode = row;
                getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .edit().putInt("saver", saverMode).apply();
                showSaver(true);
            } else {
                getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .edit().putInt("saver", 3).apply();
                saverMode = 3;
            }
            invalidate();
        } else if (state == WALLPAPER) {
            // Any tap right of x 95 chooses the nearest thumbnail, clamped to the 3 × 3 grid, and
            // applies it at once.
            if (x >= 95) {
                int column = Math.max(0, Math.min(2, (int) ((x - 95) / 375)));
                int row = Math.max(0, Math.min(2, (int) ((y - 80) / 205)));
                selected = row * 3 + column;
                chooseWallpaper();
            }
            invalidate();
        } else if (state == FILES) {
            if (x < 120 && y < 110) { back(); return; }
            if (y >= 153 && y < 628) {
                // The row offset is clamped to the nine visible rows. A tap below the last entry
                // gives an index past the list, which activateFile ignores.
                int offset = Math.max(0, Math.min(8, (int) ((y - 164) / 50)));
                fileSelection = fileScroll + offset;
                activateFile();
            }
            invalidate();
        } else if (state == ABOUT || state == LANGUAGE || state == ICON_COUNT || state == APP_COUNT) {
            if (x < 120 && y < 110) { back(); return; }
            // Language rows are on a 92 stride from y 190; the choice is saved and applied like
            // the OK key.
            if (state == LANGUAGE && y >= 190 && y < 466) {
                int index = Math.max(0, Math.min(2, (int) ((y - 190) / 92)));
                selected = index;
                languageMode = index == 0 ? "system" : index == 1 ? "zh" : "en";
                getContext().getSharedPreferences("surface_state", Context.MODE_PRIVATE)
                        .edit().putString("language", languageMode).apply();
                actions.setAppLanguage(languageMode);
                state = SETTINGS;
                selected = 7;
            }
            if (state == ICON_COUNT && y >= 220 && y < 431) {
                // The two count rows split at y 325; row 0 means 5 on the home page and 20 on the
                // app-count page.
                int index = y < 325 ? 0 : 1;
                selected = index;
                homeIconCount = index == 0 ? 5 : 10;
                getContext().getSharedPreferences("surface_state", Context.MODE_PRIVATE)
                        .edit().putInt("home_icon_count", homeIconCount).apply();
                state = SETTINGS;
                selected = 8;
            }
            if (state == APP_COUNT && y >= 220 && y < 431) {
                int index = y < 325 ? 0 : 1;
                selected = index;
                appPageIconCount = index == 0 ? 20 : 12;
                getContext().getSharedPreferences("surface_state", Context.MODE_PRIVATE)
                        .edit().putInt("app_page_icon_count", appPageIconCount).apply();
                state = SETTINGS;
                selected = 11;
            }
            invalidate();
        } else if (state == FILE_MENU) {
            // Left of x 560 opens rename with the current name; anything else opens the delete
            // dialog.
            if (x < 560) { state = RENAME; renameText = selectedFile.getName(); }
            else state = DELETE;
            selected = 0;
            invalidate();
        } else if (state == DELETE) {
            // The left half deletes at once and reloads the folder, without showing a notice; the
            // right half cancels.
            selected = x < 640 ? 0 : 1;
            if (selected == 0) { removeTree(selectedFile); loadFiles(currentDir); }
            state = FILES;
            invalidate();
        } else if (state == RENAME) {
            // Letter keys are mapped on a 94 × 75 stride from (175, 213) and then sent through
            // handleRenameKey as an OK press, so taps and keys share one path.
            if (y >= 213 && y < 513) {
                int column = Math.max(0, Math.min(9, (int) ((x - 175) / 94)));
                int row = Math.max(0, Math.min(3, (int) ((y - 213) / 75)));
                selected = row * 10 + column;
                handleRenameKey(KeyEvent.KEYCODE_DPAD_CENTER,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER), true);
            } else if (y >= 530 && y < 590) {
                // The action row splits at x 500 and 735 into space (40), delete (41) and save
                // (42).
                selected = x < 500 ? 40 : x < 735 ? 41 : 42;
                handleRenameKey(KeyEvent.KEYCODE_DPAD_CENTER,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER), true);
            }
            invalidate();
        } else if (state == PREVIEW) {
            // Any tap ends the screensaver preview.
            back();
        }
    }
}
