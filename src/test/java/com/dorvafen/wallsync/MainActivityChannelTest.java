/*
 * Drives MainActivity's channel methods by name through Host.call and checks what each one
 * returns, stores in the "wallsync_native_state" preferences, broadcasts and starts. Robolectric
 * shadows read the broadcasts and started intents and fake the package manager, power manager and
 * device brand. setUp registers an AndroidKeyStore provider and starts WorkManager before the
 * activity is built and brought up. Arguments are maps, a bare string or null, as a channel would
 * deliver them.
 */
package com.dorvafen.wallsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.PowerManager;

import devicekeystore.AndroidKeyStoreProvider;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityChannelTest {
    /**
     * This is the alias getHardwareKeyAlias reports and the key store entry it creates.
     */
    private static final String ALIAS = "com.dorvafen.wallsync.hw_master_key_v1";
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        Host.startWorkManager();
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = activity.getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE);
    }

    private Object call(String method, Object arguments) throws Exception {
        return Host.call(activity, method, arguments);
    }

    private Intent started() {
        // Each call takes the next started intent off the queue, and gives null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void applyClassicWallpaperStoresTheStateAndSetsTheImage() throws Exception {
        File png = ClassicWallpaperWorkerTest.png(activity, "a.png", Color.RED);
        // The path arrives padded with spaces and is stored trimmed and absolute; the call also
        // switches the display mode to classic.
        assertEquals(true, call("applyClassicWallpaper", Map.of("path", " " + png + " ", "target", "lock")));
        assertEquals(png.getAbsolutePath(), prefs.getString("active_wallpaper_path", null));
        assertEquals("lock", prefs.getString("wallpaper_target", null));
        assertEquals("classic", prefs.getString("display_mode", null));
        // Nothing is set until the queued work runs; then only the lock screen gets the image.
        Host.runQueuedWork(activity);
        assertEquals(Color.RED, (int) ClassicWallpaperWorkerTest.wallpaper(activity, WallpaperManager.FLAG_LOCK));
        assertNull(ClassicWallpaperWorkerTest.wallpaper(activity, WallpaperManager.FLAG_SYSTEM));

        // A blank path and a missing file both return false.
        assertEquals(false, call("applyClassicWallpaper", Map.of("path", " ")));
        assertEquals(false, call("applyClassicWallpaper", Map.of("path", png + ".missing")));
    }

    @Test
    public void syncScheduleToNativeMergesTheSnapshot() throws Exception {
        prefs.edit().putString("wallpaper_paths_json", "{\"a\":\"/a.png\",\"b\":\"/b.png\"}").putString("wallpaper_target", "home").commit();
        assertEquals(true, call("syncScheduleToNative", Map.of("json", "{\"note\":null,\"plain_note\":\"hi\",\"target\":\" \","
                + "\"wallpaper_paths\":{\"b\":\"/b2.png\",\"c\":\"\"},\"schedule\":{\"enabled\":true}}")));
        // note is null, so plain_note "hi" is stored as the note.
        assertEquals("hi", prefs.getString("active_note", null));
        // A blank target keeps the stored "home".
        assertEquals("home", prefs.getString("wallpaper_target", null));
        // Merge example: stored a and b plus incoming b → /b2.png and c → "" give a → /a.png and b
        // → /b2.png; the empty path for c is dropped.
        assertEquals(new JSONObject("{\"a\":\"/a.png\",\"b\":\"/b2.png\"}").toString(), prefs.getString("wallpaper_paths_json", null));
        // The schedule object is stored as its JSON text.
        assertEquals("{\"enabled\":true}", prefs.getString("schedule_json", null));
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals("com.dorvafen.wallsync.ACTION_WALLPAPER_STATE_CHANGED", broadcasts.get(0).getAction());

        // A bare string with schedule fields at its root is stored whole as the schedule.
        assertEquals(true, call("syncScheduleToNative", "{\"note\":\"n\",\"plain_note\":\"p\",\"wallpaper_ids\":[\"x\"]}"));
        // With both present, note "n" is chosen over plain_note "p".
        assertEquals("n", prefs.getString("active_note", null));
        assertEquals("x", new JSONObject(prefs.getString("schedule_json", null)).getJSONArray("wallpaper_ids").get(0));

        // Bad input, or a corrupt stored map, stores nothing and sends nothing.
        prefs.edit().putString("wallpaper_paths_json", "corrupt").commit();
        // The corrupt stored map fails the merge, so even a valid payload returns false.
        assertEquals(false, call("syncScheduleToNative", Map.of("json", "{\"note\":\"z\",\"wallpaper_paths\":{\"a\":\"/x\"}}")));
        // Truncated JSON returns false, and so does a call with no arguments.
        assertEquals(false, call("syncScheduleToNative", Map.of("json", "{\"note\":")));
        assertEquals(false, call("syncScheduleToNative", null));
        assertEquals("n", prefs.getString("active_note", null));
        // There are still two broadcasts, one per successful sync.
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void installVerifiedApkInstallsOnlyAMatchingFile() throws Exception {
        File apk = new File(activity.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // The expected hash is the SHA-256 of the file's three bytes as 64 lowercase hex digits,
        // zero-padded by %064x.
        String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(new byte[] {1, 2, 3})));
        File verified = new File(activity.getCacheDir(), "updates/verified_update.apk");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The hash is accepted with a leading space and in upper case, and the file is copied to
        // cache/updates as verified_update.apk before the installer opens.
        assertEquals(true, call("installVerifiedApk", Map.of("apkPath", apk.getPath(), "expectedSha256", " " + sha.toUpperCase())));
        assertTrue(verified.isFile());
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI for the verified copy, not the file path.
        assertEquals("content://com.dorvafen.wallsync.apkprovider/updates/verified_update.apk", install.getData().toString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(false, call("installVerifiedApk", Map.of("apkPath", apk.getPath(), "expectedSha256", sha)));
        // Without permission to install packages, the call returns false and opens the
        // unknown-sources settings.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", started().getAction());

        // Only the first hex digit changes, so the hash is well-formed but wrong.
        String wrong = (sha.charAt(0) == '0' ? "1" : "0") + sha.substring(1);
        assertEquals(false, call("installVerifiedApk", Map.of("apkPath", apk.getPath(), "expectedSha256", wrong)));
        // The verified copy from the first call is gone after these runs.
        assertFalse(verified.exists());
        assertEquals(false, call("installVerifiedApk", Map.of("apkPath", apk.getPath(), "expectedSha256", "xyz")));
        assertEquals(false, call("installVerifiedApk", Map.of("apkPath", " ", "expectedSha256", sha)));
        // None of the three failing calls started an activity; the settings intent was already
        // taken above.
        assertNull(started());
    }

    @Test
    public void settingsMethodsStartTheirIntents() throws Exception {
        assertEquals(true, call("openBatteryOptimizationSettings", null));
        // The app is not yet exempt, so it asks for the exemption.
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", started().getAction());
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertEquals(true, call("openBatteryOptimizationSettings", null));
        // Once exempt, the general battery-optimisation settings open instead.
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", started().getAction());

        assertEquals(true, call("openLiveWallpaperPicker", null));
        Intent picker = started();
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", picker.getAction());
        // The picker is pre-set to this app's live wallpaper service.
        assertEquals(new ComponentName(activity, SyncLiveWallpaperService.class),
                picker.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));

        ShadowBuild.setManufacturer("Acme");
        // An unknown brand falls back to the app details screen.
        assertEquals(true, call("openOemAutostartSettings", null));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started().getAction());
        // The first brand candidate that is installed is started.
        ComponentName installed = new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        // Registers the Xiaomi candidate activity so the package manager resolves it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installed);
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals(true, call("openOemAutostartSettings", null));
        assertEquals(installed, started().getComponent());
    }

    @Test
    public void getDeviceHardwareInfoGivesSevenKeysInOrder() throws Exception {
        // Key order is checked, so the map must keep insertion order.
        Map<?, ?> info = (Map<?, ?>) call("getDeviceHardwareInfo", null);
        assertEquals(List.of("manufacturer", "model", "osVersion", "sdkInt", "screenResolution", "appVersion", "batteryExempt"),
                new ArrayList<>(info.keySet()));
        // 35 is the SDK level Robolectric runs these tests on.
        assertEquals(35, info.get("sdkInt"));
        // The app starts without a battery exemption.
        assertEquals(false, info.get("batteryExempt"));
    }

    @Test
    public void setSafeModeIsReportedByGetSafeModeState() throws Exception {
        assertEquals(Map.of("enabled", false, "safePath", ""), call("getSafeModeState", null));
        assertEquals(true, call("setSafeMode", Map.of("enabled", true, "safePath", " /safe.png ")));
        // The path is stored trimmed.
        assertEquals(Map.of("enabled", true, "safePath", "/safe.png"), call("getSafeModeState", null));
        // Without arguments safe mode goes off and the stored path stays.
        assertEquals(true, call("setSafeMode", Map.of()));
        assertEquals(Map.of("enabled", false, "safePath", "/safe.png"), call("getSafeModeState", null));
    }

    @Test
    public void getHardwareKeyAliasCreatesTheKeyOnce() throws Exception {
        assertEquals(ALIAS, call("getHardwareKeyAlias", null));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey(ALIAS, null);
        // The first call creates an AES key under the alias.
        assertEquals("AES", key.getAlgorithm());
        assertEquals(ALIAS, call("getHardwareKeyAlias", null));
        // The second call returns the same alias and leaves the same key in place.
        assertEquals(key, keyStore.getKey(ALIAS, null));
    }

    @Test
    public void otherMethodsAreNotImplemented() throws Exception {
        // Names without a handler give Host.NOT_IMPLEMENTED.
        assertEquals(Host.NOT_IMPLEMENTED, call("deleteEverything", null));
    }
}
