/*
 * Connects a Flutter UI to native Android features over one method channel: classic wallpaper
 * application, schedule syncing into shared preferences, safe mode, device details, a keystore
 * alias, settings shortcuts and verified APK installation. configureFlutterEngine registers the
 * channel, and every call then passes through handleMethodCall, which normalizes the arguments and
 * hands off to one private method per call name. Most handlers read or write the same
 * "wallsync_native_state" preferences file, and two of them enqueue ClassicWallpaperWorker jobs
 * through WorkManager. APK installation is the only call whose reply is deferred: hashing runs on
 * a single-thread executor, the reply is posted back to the main thread, and onDestroy shuts that
 * executor down.
 */
package com.dorvafen.wallsync;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.content.FileProvider;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.CompiledRegex;
import unnamed.FileHelper;
import unnamed.KeystoreHelper;
import unnamed.MainActivityCompanion;
import unnamed.MathUtils;
import unnamed.PreferenceEntry;
import unnamed.StreamCloser;
import unnamed.StringHelper;
import unnamed.SyncHelper;
import unnamed.WallpaperHelper;

public final class MainActivity extends FlutterActivity {
    public static final MainActivityCompanion Companion = new MainActivityCompanion();
    /**
     * The Dart side must open a MethodChannel with this exact name, or its calls never reach
     * handleMethodCall.
     */
    public static final String CHANNEL_NAME = "com.dorvafen.wallsync/native";
    /**
     * Accepts exactly 64 lowercase hex digits, which is the length of a SHA-256 digest written in
     * hex. installVerifiedApkAsync lowercases its input before matching, so an uppercase hash also
     * passes.
     */
    private static final CompiledRegex SHA256_HEX_REGEX = new CompiledRegex("^[0-9a-f]{64}$");
    /**
     * With a single thread, staging jobs run one at a time. That matters because every job writes
     * the same two file names in cache/updates.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so it carries background results back to the thread that Flutter
     * channel replies must be sent on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stores the image as the active classic wallpaper, then queues a one-off
     * ClassicWallpaperWorker in "direct" mode to apply it. It returns false without touching any
     * state when the path is blank, is not a regular file or cannot be read. A true result means
     * only that the work was queued, not that the wallpaper is already set.
     */
    private final boolean applyClassicWallpaper(String filePath, String target) {
        if (StringHelper.isBlank(filePath)) return false;
        File file = new File(filePath);
        if (!file.isFile() || !file.canRead()) return false;

        // The absolute form of the path is what both the stored preference and the worker input
        // receive.
        String canonicalPath = file.getAbsolutePath();

        android.content.SharedPreferences.Editor stateEditor = getApplicationContext().getSharedPreferences("wallsync_native_state", android.content.Context.MODE_PRIVATE).edit();
        stateEditor.putString("active_wallpaper_path", canonicalPath);
        // A blank target leaves the previously stored target unchanged, but the worker input still
        // carries the value as given. From handleMethodCall, an empty target has already been
        // replaced by "both".
        if (target != null && !StringHelper.isBlank(target)) {
            stateEditor.putString("wallpaper_target", target);
        }
        stateEditor.putString("display_mode", "classic");
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, so the caller does not wait on storage.
        stateEditor.apply();

        // The worker receives three keys: mode "direct", image_path as the absolute path, and
        // target.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("mode", "direct");
        params.put("image_path", canonicalPath);
        params.put("target", target);
        Data data = new Data(params);
        SyncHelper.validateData(data);

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ClassicWallpaperWorker.class);
        builder.setInputData(data);
        OneTimeWorkRequest request = builder.build();
        WorkManager.getInstance(getApplicationContext()).enqueue(request);

        SyncHelper.notifyStateChanged(this);
        return true;
    }

    /**
     * Static trampoline that the channel lambda calls. It simply forwards each call to the
     * activity's instance dispatcher.
     */
    private static final void onChannelMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        activity.handleMethodCall(call, result);
    }

    /**
     * Builds the map returned to Dart, with seven keys in a fixed insertion order. Every value is
     * a string except sdkInt, which is an int, and batteryExempt, which is a boolean. A missing
     * manufacturer or model is reported as "Unknown".
     */
    private final Map<String, Object> getDeviceHardwareInfo() {
        boolean isExempt = false;
        Object powerManagerObj = getSystemService(Context.POWER_SERVICE);
        // If the power service is unavailable, the instanceof check fails and batteryExempt stays
        // false.
        if (powerManagerObj instanceof PowerManager) {
            PowerManager powerManager = (PowerManager) powerManagerObj;
            if (powerManager != null) {
                isExempt = powerManager.isIgnoringBatteryOptimizations(getPackageName());
            }
        }

        String resolution;
        // On API 30 and later, the bounds of the current window are used, so in split-screen they
        // can be smaller than the physical display. Older releases use the display metrics. Either
        // way the result has the form "1080x2400".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.graphics.Rect rect = getWindowManager().getCurrentWindowMetrics().getBounds();
            resolution = rect.width() + "x" + rect.height();
        } else {
            android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
            resolution = metrics.widthPixels + "x" + metrics.heightPixels;
        }

        // "1.0.0" is kept when the package lookup throws or when versionName is null.
        String appVersion = "1.0.0";
        try {
            // API 33 added the PackageInfoFlags overload; older releases take the int-flags form.
            android.content.pm.PackageInfo pkgInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? getPackageManager().getPackageInfo(getPackageName(), android.content.pm.PackageManager.PackageInfoFlags.of(0))
                    : getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pkgInfo.versionName != null) {
                appVersion = pkgInfo.versionName;
            }
        } catch (Exception ignored) {
        }

        String manufacturer = Build.MANUFACTURER;
        manufacturer = manufacturer != null ? manufacturer : "Unknown";
        
        String model = Build.MODEL;
        model = model != null ? model : "Unknown";
        
        String osVersion = Build.VERSION.RELEASE;
        // Gives values such as "Android 14", or "Android 34" (built from the SDK level) when the
        // release string is null.
        osVersion = osVersion != null ? "Android " + osVersion : "Android " + Build.VERSION.SDK_INT;

        PreferenceEntry[] entries = {
                new PreferenceEntry("manufacturer", manufacturer),
                new PreferenceEntry("model", model),
                new PreferenceEntry("osVersion", osVersion),
                new PreferenceEntry("sdkInt", Build.VERSION.SDK_INT),
                new PreferenceEntry("screenResolution", resolution),
                new PreferenceEntry("appVersion", appVersion),
                new PreferenceEntry("batteryExempt", isExempt)
        };
        Map<String, Object> info = new LinkedHashMap<>(MathUtils.mapCapacity(7));
        for (PreferenceEntry entry : entries) {
            info.put((String) entry.key, entry.value);
        }
        return info;
    }

    /**
     * Chooses a branch by method name. Each branch answers result exactly once and then returns.
     * An unknown or null name falls through to notImplemented. argsString is reassigned only in
     * the syncScheduleToNative branch, so in every other branch it serves as an empty-string
     * fallback for missing arguments.
     */
    private final void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        String argsString = "";

        String method = call.method;
        if (method != null) {
            // Default used by setSafeMode when Dart omits "enabled", so a missing flag turns safe
            // mode off.
            boolean enabled = false;
            switch (method) {
                case "applyClassicWallpaper":
                    // A missing path becomes the empty string, so applyClassicWallpaper receives a
                    // blank path.
                    String filePath = (String) call.argument("path");
                    if (filePath != null) {
                        filePath = StringHelper.trim(filePath).toString();
                    }
                    if (filePath == null) filePath = argsString;
                    
                    String targetParam = (String) call.argument("target");
                    if (targetParam != null) {
                        targetParam = StringHelper.trim(targetParam).toString();
                    }
                    String safeTarget = targetParam != null ? targetParam : argsString;
                    // A target that is missing, or empty after trimming, defaults to "both". For
                    // example, "  " becomes "" and then "both".
                    if (safeTarget.length() == 0) {
                        safeTarget = "both";
                    }
                    result.success(applyClassicWallpaper(filePath, safeTarget));
                    return;
                case "syncScheduleToNative":
                    // Prefers a "json" named argument and otherwise looks at the raw arguments
                    // when they are a String. syncScheduleToNative receives "" when neither yields
                    // a string, and it answers false for blank input.
                    String jsonString = (String) call.argument("json");
                    if (jsonString == null) {
                        Object argObj = call.arguments;
                        String sArg = null;
                        if (argObj instanceof String) sArg = (String) argObj;
                        if (sArg != null) argsString = sArg;
                    } else {
                        argsString = jsonString;
                    }
                    result.success(syncScheduleToNative(argsString));
                    return;
                case "installVerifiedApk":
                    String strExpectedSha256;
                    String strApkPath = (String) call.argument("apkPath");
                    if (strApkPath != null) {
                        strApkPath = StringHelper.trim(strApkPath).toString();
                    }
                    if (strApkPath == null) {
                        strApkPath = argsString;
                    }
                    // A missing hash becomes "", which fails the SHA-256 format check, so the call
                    // answers false without starting any background work.
                    strExpectedSha256 = (String) call.argument("expectedSha256");
                    if (strExpectedSha256 != null) {
                        strExpectedSha256 = StringHelper.trim(strExpectedSha256).toString();
                    }
                    if (strExpectedSha256 == null) {
                        strExpectedSha256 = argsString;
                    }
                    // No reply is sent here. installVerifiedApkAsync answers either immediately or
                    // after the background hashing finishes.
                    installVerifiedApkAsync(strApkPath, strExpectedSha256, result);
                    return;
                case "openBatteryOptimizationSettings":
                    result.success(openBatteryOptimizationSettings());
                    return;
                case "getDeviceHardwareInfo":
                    result.success(getDeviceHardwareInfo());
                    return;
                case "getCachedFcmToken":
                    // Dart receives null when no token has been stored under fcm_token.
                    result.success(getApplicationContext().getSharedPreferences("wallsync_native_state", android.content.Context.MODE_PRIVATE).getString("fcm_token", null));
                    return;
                case "getSafeModeState":
                    boolean isEnabled = getApplicationContext().getSharedPreferences("wallsync_native_state", android.content.Context.MODE_PRIVATE).getBoolean("safe_mode_enabled", false);
                    String safeModePath = getApplicationContext().getSharedPreferences("wallsync_native_state", android.content.Context.MODE_PRIVATE).getString("safe_mode_path", null);
                    // A stored path that is blank is treated as absent and then replaced by "". As
                    // a result, Dart sees "" rather than null for safePath.
                    if (safeModePath == null || StringHelper.isBlank(safeModePath)) {
                        safeModePath = null;
                    }
                    if (safeModePath == null) {
                        safeModePath = argsString;
                    }
                    PreferenceEntry[] stateEntries = {
                        new PreferenceEntry("enabled", isEnabled),
                        new PreferenceEntry("safePath", safeModePath)
                    };
                    Map<String, Object> state = new LinkedHashMap<>(MathUtils.mapCapacity(2));
                    for (PreferenceEntry entry : stateEntries) {
                        state.put((String) entry.key, entry.value);
                    }
                    result.success(state);
                    return;
                case "setSafeMode":
                    // A missing "enabled" argument leaves the flag false. A missing safePath is
                    // passed on as null.
                    Boolean enabledParam = (Boolean) call.argument("enabled");
                    if (enabledParam != null) {
                        enabled = enabledParam.booleanValue();
                    }
                    String safePathParam = (String) call.argument("safePath");
                    if (safePathParam != null) {
                        safePathParam = StringHelper.trim(safePathParam).toString();
                    }
                    result.success(setSafeMode(enabled, safePathParam));
                    return;
                case "getHardwareKeyAlias":
                    try {
                        // The Android keystore must be loaded, with a null parameter, before
                        // containsAlias can be queried.
                        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
                        ks.load(null);
                        // Create the key only when the alias is missing; on API 28+ retry with false if true fails
                        if (!ks.containsAlias("com.dorvafen.wallsync.hw_master_key_v1")) {
                            boolean hasStrongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
                            if (hasStrongBox) {
                                try {
                                    KeystoreHelper.generateMasterKey(true);
                                } catch (Exception e) {
                                    KeystoreHelper.generateMasterKey(false);
                                }
                            } else {
                                KeystoreHelper.generateMasterKey(false);
                            }
                        }
                        // The same fixed alias is returned whether the key already existed or was
                        // just generated. Any keystore failure, including a failed fallback
                        // generation, is reported as KEYSTORE_ERROR with the exception message.
                        result.success("com.dorvafen.wallsync.hw_master_key_v1");
                    } catch (Exception e) {
                        result.error("KEYSTORE_ERROR", e.getMessage(), null);
                    }
                    return;
                case "openLiveWallpaperPicker":
                    result.success(openLiveWallpaperPicker());
                    return;
                case "openOemAutostartSettings":
                    result.success(openOemAutostartSettings());
                    return;
            }
        }
        result.notImplemented();
    }

    /**
     * Decodes two hex characters per byte, high nibble first. It returns null for an odd length or
     * any non-hex character, and an empty array for an empty string. For example, "a5" gives high
     * 10 and low 5, so the output byte is 0xA5 (which is -91 as a signed byte).
     */
    private final byte[] hexToBytes(String hexStr) {
        if (hexStr.length() % 2 != 0) return null;
        byte[] out = new byte[hexStr.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hexStr.charAt(i * 2), 16);
            int low = Character.digit(hexStr.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) return null;
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /**
     * Checks the arguments on the calling thread and answers false at once for a blank path or a
     * malformed hash. Because the hash is trimmed and lowercased first, " ABCD…" with 64 hex
     * digits still passes. Otherwise the copy-and-hash work is handed to ioExecutor, which then
     * owns the reply.
     */
    private final void installVerifiedApkAsync(String rawApkPath, String expectedSha256Hex, MethodChannel.Result result) {
        String trimmedSha = StringHelper.trim(expectedSha256Hex).toString();
        String normalizedSha = trimmedSha.toLowerCase(Locale.US);

        if (StringHelper.isBlank(rawApkPath) || !SHA256_HEX_REGEX.pattern.matcher(normalizedSha).matches()) {
            result.success(Boolean.FALSE);
            return;
        }

        ioExecutor.execute(() -> stageApkInBackground(this, rawApkPath, normalizedSha, result));
    }

    /**
     * Runs on the ioExecutor thread. Its outcome is posted to the main handler because Flutter
     * channel replies must be delivered on the main thread.
     */
    private static final void stageApkInBackground(MainActivity activity, String rawApkPath, String normalizedSha, MethodChannel.Result result) {
        File rawFile = new File(rawApkPath);
        File verifiedFile = activity.stageAndVerifyApk(rawFile, normalizedSha);
        activity.mainHandler.post(() -> launchVerifiedApk(verifiedFile, result, activity));
    }

    /**
     * Runs on the main thread. A null file means staging or verification failed, and the call
     * answers false. If the app may not yet install packages, it opens this app's unknown-sources
     * settings page and still answers false, so Dart must call again after the user grants access.
     */
    private static final void launchVerifiedApk(File verifiedFile, MethodChannel.Result result, MainActivity activity) {
        if (verifiedFile == null) {
            result.success(Boolean.FALSE);
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            activity.tryStartActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
            result.success(Boolean.FALSE);
            return;
        }
        try {
            // The authority is the package name plus ".apkprovider". It has to match a
            // FileProvider whose paths cover cache/updates; otherwise getUriForFile throws and the
            // catch below answers false.
            Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".apkprovider", verifiedFile);
            Intent installIntent = new Intent("android.intent.action.VIEW");
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer read the content URI.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            boolean success = activity.tryStartActivity(installIntent);
            // A true reply means only that the installer screen was started, not that the package
            // was installed.
            result.success(success);
        } catch (Exception e) {
            result.success(Boolean.FALSE);
        }
    }

    /**
     * Last fallback for the battery and autostart shortcuts: this app's system details page.
     */
    private final boolean openAppDetailsSettings() {
        return tryStartActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName())));
    }

    /**
     * Tries up to three screens in order and returns true as soon as one starts. First comes the
     * per-app exemption dialog (skipped when the app is already exempt), then the general battery
     * optimization list, and finally the app details page. The lint suppression covers the direct
     * exemption request intent.
     */
    @SuppressLint("BatteryLife")
    private final boolean openBatteryOptimizationSettings() {
        boolean alreadyExempt = false;
        Object powerManagerObj = getSystemService(Context.POWER_SERVICE);
        if (powerManagerObj instanceof PowerManager) {
            PowerManager powerManager = (PowerManager) powerManagerObj;
            if (powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                alreadyExempt = true;
            }
        }
        // Already exempt apps skip the request dialog and go straight to the settings list
        if (!alreadyExempt) {
            Intent requestIntent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + getPackageName()));
            if (tryStartActivity(requestIntent)) {
                return true;
            }
        }
        // Reached when the app is already exempt, or when no activity handled the request dialog.
        Intent generalSettings = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        if (tryStartActivity(generalSettings)) {
            return true;
        }
        return openAppDetailsSettings();
    }

    /**
     * Asks the system to preview this app's own live wallpaper service. If nothing handles that
     * intent, it falls back to the generic live wallpaper chooser, whose result is returned as is.
     */
    private final boolean openLiveWallpaperPicker() {
        Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
        ComponentName component = new ComponentName(this, SyncLiveWallpaperService.class);
        intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", component);
        if (tryStartActivity(intent)) {
            return true;
        }
        return tryStartActivity(new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"));
    }

    /**
     * Picks candidate autostart or battery screens by substring matches on the manufacturer name,
     * with a fixed order within each group. Only the first matching group is used. Candidates are
     * tried in order, and the first one that resolves and starts ends the search with true.
     * Unrecognized manufacturers, or candidates that are absent from the device, end at the app
     * details page.
     */
    private final boolean openOemAutostartSettings() {
        // Lowercasing with Locale.US keeps the substring checks independent of the device
        // language, for example Turkish rules for the letter i.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);

        ArrayList<ComponentName> candidates = new ArrayList<>();

        if (StringHelper.contains(manufacturer, "xiaomi") || StringHelper.contains(manufacturer, "redmi") || StringHelper.contains(manufacturer, "poco")) {
            candidates.add(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            candidates.add(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
        } else if (StringHelper.contains(manufacturer, "samsung")) {
            candidates.add(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"));
            candidates.add(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.battery.ui.BatteryActivity"));
        } else if (StringHelper.contains(manufacturer, "oppo") || StringHelper.contains(manufacturer, "realme")) {
            candidates.add(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            candidates.add(new ComponentName("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"));
            candidates.add(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"));
        } else if (StringHelper.contains(manufacturer, "oneplus")) {
            candidates.add(new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
            candidates.add(new ComponentName("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"));
        } else if (StringHelper.contains(manufacturer, "vivo") || StringHelper.contains(manufacturer, "iqoo")) {
            candidates.add(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
            candidates.add(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        } else if (StringHelper.contains(manufacturer, "huawei") || StringHelper.contains(manufacturer, "honor")) {
            candidates.add(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            candidates.add(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        } else if (StringHelper.contains(manufacturer, "asus")) {
            candidates.add(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"));
        }

        for (ComponentName component : candidates) {
            boolean launched = false;
            Intent intent = new Intent();
            intent.setComponent(component);
            intent.putExtra("package_name", getPackageName());
            intent.putExtra("package_label", getString(R.string.app_name));
            // resolveActivity returns null when the component does not exist on this device, so
            // missing screens are skipped without going through the exception path.
            android.content.pm.ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
            if (resolveInfo != null) {
                launched = tryStartActivity(intent);
            }
            if (launched) {
                return true;
            }
        }
        return openAppDetailsSettings();
    }

    /**
     * Saves the safe mode state, broadcasts the change, asks the quick settings tile to refresh,
     * and in classic display mode queues a schedule tick. It always returns true, even if the tile
     * request fails.
     */
    private final boolean setSafeMode(boolean enabled, String safePath) {
        WallpaperHelper.saveSafeMode(this, enabled, safePath);
        WallpaperHelper.sendWallpaperStateBroadcast(this, true);

        try {
            // Exceptions from the tile request are swallowed, so a tile problem never prevents the
            // rest of the update.
            android.service.quicksettings.TileService.requestListeningState(getApplicationContext(), new ComponentName(getApplicationContext(), SafeModeTileService.class));
        } catch (Exception ignored) {}

        String currentMode = WallpaperHelper.getDisplayMode(this);
        // Only classic display mode queues a worker here; other modes get only the broadcast
        // above. The last applied path is cleared before the "schedule_tick" job is queued.
        if (currentMode.equals("classic")) {
            WallpaperHelper.saveLastAppliedPath(this, null);
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("mode", "schedule_tick");
            Data data = new Data(params);
            SyncHelper.validateData(data);
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ClassicWallpaperWorker.class);
            builder.setInputData(data);
            OneTimeWorkRequest request = builder.build();
            WorkManager.getInstance(getApplicationContext()).enqueue(request);
        }
        return true;
    }

    /**
     * Copies the source into cache/updates/staging_update.apk while hashing it, compares the
     * digest with the expected hash, and on a match moves the copy to verified_update.apk. Because
     * only the hashed copy is returned, later changes to the source cannot change what gets
     * installed. Any failure returns null after deleting the staging file. A missing, unreadable
     * or empty source is rejected before any file is written.
     */
    private final File stageAndVerifyApk(File sourceFile, String expectedSha256Hex) {
        if (!sourceFile.isFile() || !sourceFile.canRead() || sourceFile.length() == 0L) {
            return null;
        }
        
        File cacheDir = getCacheDir();
        File updatesDir = new File(cacheDir, "updates");
        // The result of mkdirs is ignored. If the directory cannot exist, opening the output
        // stream throws, and the outer catch returns null.
        updatesDir.mkdirs();
        
        File tempFile = new File(updatesDir, "staging_update.apk");
        File finalFile = new File(updatesDir, "verified_update.apk");

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            
            // Hash the APK while copying it into the staging file
            FileInputStream fis = new FileInputStream(sourceFile);
            try {
                FileOutputStream fos = new FileOutputStream(tempFile, false);
                try {
                    while (true) {
                        int bytesRead = fis.read(buffer);
                        // read returns -1 at end of file, and the loop also stops on 0.
                        if (bytesRead <= 0) {
                            break;
                        }
                        digest.update(buffer, 0, bytesRead);
                        fos.write(buffer, 0, bytesRead);
                    }
                    // Flushes the copied bytes to storage before the hash is compared and the file
                    // is renamed.
                    fos.getFD().sync();
                } catch (Throwable t) {
                    StreamCloser.closeFinally(fos, t);
                    throw t;
                }
                fos.close();
            } catch (Throwable t) {
                StreamCloser.closeFinally(fis, t);
                throw t;
            }
            fis.close();

            byte[] hashBytes = digest.digest();
            // Since the hex string already matched the 64-digit pattern, decoding normally yields
            // 32 bytes. A null here still aborts the operation and removes the staging file.
            byte[] expectedBytes = hexToBytes(expectedSha256Hex);
            if (expectedBytes == null) {
                tempFile.delete();
                return null;
            }

            // MessageDigest.isEqual compares both arrays without stopping at the first differing
            // byte.
            boolean matches = MessageDigest.isEqual(hashBytes, expectedBytes);
            if (!matches) {
                tempFile.delete();
                // A failed check also deletes any previously verified APK, so no earlier file is
                // left behind for a later install.
                finalFile.delete();
                return null;
            }

            // Clearing the destination first gives renameTo a free target, since renaming onto an
            // existing file can fail.
            if (finalFile.exists()) {
                finalFile.delete();
            }
            
            // Fall back to copying when the rename fails
            if (!tempFile.renameTo(finalFile)) {
                // If the copy throws, the catch below removes the staging file and returns null.
                FileHelper.copyFile(tempFile, finalFile);
                tempFile.delete();
            }
            return finalFile;
        } catch (Exception e) {
            tempFile.delete();
            return null;
        }
    }

    /**
     * Merges the keys present in the JSON into the native preferences, and leaves keys that are
     * absent untouched. Blank values for paths, target and display mode are skipped, so they
     * cannot clear stored values. All writes go through one editor that is applied once, so a
     * parse error anywhere writes nothing and returns false. Success triggers a package-local
     * broadcast and a state notification.
     */
    private final boolean syncScheduleToNative(String jsonString) {
        if (StringHelper.isBlank(jsonString)) return false;
        boolean success = false;
        try {
            JSONObject root = new JSONObject(jsonString);
            android.content.SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("wallsync_native_state", android.content.Context.MODE_PRIVATE).edit();

            if (root.has("active_wallpaper_path")) {
                String val = root.optString("active_wallpaper_path", "");
                if (val != null && !StringHelper.isBlank(val)) {
                    editor.putString("active_wallpaper_path", val);
                }
            }
            if (root.has("target")) {
                String val = root.optString("target", "");
                if (val != null && !StringHelper.isBlank(val)) {
                    editor.putString("wallpaper_target", val);
                }
            }
            if (root.has("display_mode")) {
                String val = root.optString("display_mode", "");
                if (val != null && !StringHelper.isBlank(val)) {
                    editor.putString("display_mode", val);
                }
            }
            // "note" takes priority over "plain_note". A JSON null note falls through to
            // plain_note, and if both are null, "" is written. For example, {"note":null} clears
            // active_note.
            if (root.has("note") || root.has("plain_note")) {
                String noteVal = "";
                if (root.has("note") && !root.isNull("note")) {
                    noteVal = root.optString("note", "");
                } else if (root.has("plain_note") && !root.isNull("plain_note")) {
                    noteVal = root.optString("plain_note", "");
                }
                editor.putString("active_note", noteVal);
            }
            if (root.has("show_note_overlay")) {
                // optBoolean falls back to true only when the value is neither a boolean nor the
                // string "true" or "false".
                editor.putBoolean("show_note_overlay", root.optBoolean("show_note_overlay", true));
            }
            if (root.has("server_offset_ms")) {
                // optLong accepts numbers and numeric strings. Anything else stores 0.
                editor.putLong("server_offset_ms", root.optLong("server_offset_ms", 0L));
            }
            if (root.has("safe_mode_enabled")) {
                editor.putBoolean("safe_mode_enabled", root.optBoolean("safe_mode_enabled", false));
            }
            if (root.has("safe_mode_path")) {
                String safeVal = root.optString("safe_mode_path", "");
                if (safeVal != null && !StringHelper.isBlank(safeVal)) {
                    editor.putString("safe_mode_path", safeVal);
                }
            }

            // Merges incoming paths into the stored map by key. Existing keys are kept unless a
            // non-blank value replaces them. For example, stored {"a":"/x"} plus incoming
            // {"a":"","b":"/y"} gives {"a":"/x","b":"/y"}. If the stored JSON is malformed, the
            // constructor below throws and the whole sync returns false.
            if (root.has("wallpaper_paths")) {
                JSONObject pathsObj = root.optJSONObject("wallpaper_paths");
                if (pathsObj != null) {
                    String existingJson = getApplicationContext().getSharedPreferences("wallsync_native_state", android.content.Context.MODE_PRIVATE).getString("wallpaper_paths_json", "{}");
                    if (existingJson == null) existingJson = "{}";
                    JSONObject existing = new JSONObject(existingJson);
                    JSONObject rootPaths = root.getJSONObject("wallpaper_paths");
                    Iterator<String> keys = rootPaths.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String pathVal = rootPaths.optString(key, "");
                        if (pathVal != null && !StringHelper.isBlank(pathVal)) {
                            existing.put(key, pathVal);
                        }
                    }
                    editor.putString("wallpaper_paths_json", existing.toString());
                }
            }
            
            // A nested "schedule" object is stored as is. Otherwise, if the root itself carries
            // any of the four schedule keys, the whole root, other fields included, is stored as
            // the schedule. With neither, schedule_json keeps its old value.
            JSONObject scheduleEntry = root.optJSONObject("schedule");
            if (scheduleEntry != null) {
                editor.putString("schedule_json", scheduleEntry.toString());
            } else if (root.has("enabled") || root.has("wallpaper_ids") || root.has("story_slots") || root.has("interval_minutes")) {
                editor.putString("schedule_json", root.toString());
            }

            editor.apply();
            success = true;
        } catch (Exception e) {
            success = false;
        }

        if (success) {
            // setPackage limits delivery to receivers in this app. "immediate" is false here,
            // whereas setSafeMode requests an immediate update.
            Intent intent = new Intent("com.dorvafen.wallsync.ACTION_WALLPAPER_STATE_CHANGED");
            intent.setPackage(getPackageName());
            intent.putExtra("immediate", false);
            getApplicationContext().sendBroadcast(intent);
            SyncHelper.notifyStateChanged(this);
        }
        return success;
    }

    /**
     * Adds NEW_TASK to the caller's intent and turns any launch exception, such as a missing
     * handler, into false. The fallback chains in the settings shortcuts depend on that false
     * result.
     */
    private final boolean tryStartActivity(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Registers the channel handler on the engine's messenger every time the engine is configured.
     * The lambda keeps this activity as the target of all calls.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler((call, result) -> onChannelMethodCall(this, call, result));
    }

    /**
     * shutdownNow drops queued staging jobs and interrupts a running one before the activity is
     * torn down.
     */
    @Override
    public void onDestroy() {
        ioExecutor.shutdownNow();
        super.onDestroy();
    }
}
