/*
 * Robolectric tests that drive the app's system entry points (the boot receiver, the
 * quick-settings safe-mode tile and the FCM messaging service) and check their effects on the
 * "wallsync_native_state" preferences and the shadow wallpaper manager. setUp starts WorkManager,
 * counts in-app state-changed broadcasts and puts every test in classic display mode. Entry points
 * only queue work, so each check goes through wallpaper(), which runs that work before it reads
 * which file the system wallpaper was decoded from. file() caches an empty image under an id, and
 * the tests compare its path with what was applied.
 */
package com.dorvafen.wallsync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.UserManager;
import android.service.quicksettings.Tile;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemStartsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE);
    /**
     * Number of state-changed broadcasts received; the tests expect one for each wallpaper
     * actually applied and none otherwise.
     */
    private int broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.startWorkManager();
        // Registered as not exported, so only broadcasts sent from inside the app are counted.
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                broadcasts++;
            }
        }, new IntentFilter("com.dorvafen.wallsync.ACTION_WALLPAPER_STATE_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
        // commit() writes synchronously, so the mode is in place before any entry point reads it.
        prefs.edit().putString("display_mode", "classic").commit();
    }

    // Caches a file for the wallpaper id (legacy graphics decode any file) and returns its path.
    private String file(String id) throws Exception {
        // For example, file("a") gives <filesDir>/wallpapers/a.png, the path later compared with
        // the decoded wallpaper's source.
        File file = new File(ctx.getFilesDir(), "wallpapers/" + id + ".png");
        // The wallpapers directory must exist first, or createNewFile fails with an IOException.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file.getPath();
    }

    // Runs the queued work and returns the path the system wallpaper was decoded from.
    private String wallpaper() throws Exception {
        Host.runQueuedWork(ctx);
        Bitmap set = shadowOf(WallpaperManager.getInstance(ctx)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // Null means nothing was set as the system wallpaper; otherwise this is the path the
        // shadow bitmap was created from.
        return set == null ? null : shadowOf(set).getCreatedFromPath();
    }

    private void locked(boolean locked) {
        // The shadow takes an "unlocked" flag, so the argument is inverted.
        shadowOf(ctx.getSystemService(UserManager.class)).setUserUnlocked(!locked);
    }

    @Test
    public void bootQueuesScheduleTickOnlyWhenUnlocked() throws Exception {
        String a = file("a"), b = file("b");
        prefs.edit().putString("schedule_json", "{\"enabled\":true,\"wallpaper_ids\":[\"a\"]}").commit();
        // While the user is locked, a boot start must not apply the schedule.
        locked(true);
        new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(wallpaper());
        locked(false);
        // Screen-on is not a start action, so even when unlocked nothing is applied and no
        // broadcast is sent.
        new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(wallpaper());
        assertEquals(0, broadcasts);

        // Once unlocked, the boot start applies the schedule's only id "a" and sends exactly one
        // broadcast.
        new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(a, wallpaper());
        assertEquals(1, broadcasts);
        prefs.edit().putString("schedule_json", "{\"enabled\":true,\"wallpaper_ids\":[\"b\"]}").commit();
        // A package-replaced start reads the schedule again, so the newly listed "b" is applied.
        new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(b, wallpaper());
    }

    @Test
    public void tileClickTogglesSafeModeAndAppliesIt() throws Exception {
        String safe = file("safe"), active = file("active");
        // Safe mode and the last classic wallpaper both point to "safe", and "active" is what
        // should come back when safe mode is turned off.
        prefs.edit().putString("safe_mode_path", safe).putString("last_applied_classic_path", safe)
                .putString("active_wallpaper_path", active).commit();
        SafeModeTileService service = Robolectric.buildService(SafeModeTileService.class).create().get();
        Tile tile = service.getQsTile();

        // The first click turns safe mode on, applies the safe file and sets the tile's label,
        // state and subtitle.
        service.onClick();
        assertEquals(safe, wallpaper());
        assertEquals("Safe mode", tile.getLabel().toString());
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals("Active", tile.getSubtitle().toString());

        // The second click turns it off again and restores the active wallpaper path.
        service.onClick();
        assertEquals(active, wallpaper());
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("Off", tile.getSubtitle().toString());

        // With the user locked, the click must not enable safe mode, so the stored flag stays
        // false.
        locked(true);
        service.onClick();
        assertFalse(prefs.getBoolean("safe_mode_enabled", false));
    }

    private void fcm(Intent intent) {
        // startCommand(0, 1) reaches the service's onStartCommand, which sends the intent either
        // to onNewToken or to onMessageReceived.
        Robolectric.buildService(SyncFcmService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void fcmMessagesMarkSyncAndTokensAreCached() throws Exception {
        // A message that holds only the messaging client's own keys carries no app data, so no
        // sync is marked.
        fcm(new Intent().putExtra("google.sent_time", "1").putExtra("gcm.n", "x").putExtra("from", "x")
                .putExtra("message_type", "x").putExtra("collapse_key", "x"));
        assertFalse(prefs.getBoolean("pending_fcm_sync", false));

        // A wallpaper id without a type is treated as a sync wakeup: a sync is marked, but nothing
        // is applied, because no file is cached for "w1" yet.
        fcm(new Intent().putExtra("wallpaper_id", "w1"));
        assertTrue(prefs.getBoolean("pending_fcm_sync", false));
        assertEquals("sync_wakeup", prefs.getString("last_fcm_event", null));
        assertNull(prefs.getString("active_wallpaper_path", null));
        assertNull(wallpaper());
        assertEquals(0, broadcasts);

        String path = file("w1");
        // Once the file is cached, a "new_wallpaper" message stores its path, applies it and sends
        // one broadcast.
        fcm(new Intent().putExtra("type", "new_wallpaper").putExtra("wallpaper_id", "w1"));
        assertEquals("new_wallpaper", prefs.getString("last_fcm_event", null));
        assertEquals(path, prefs.getString("active_wallpaper_path", null));
        assertEquals(path, wallpaper());
        assertEquals(1, broadcasts);

        fcm(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok"));
        // A blank token must not replace the token cached before it, so the activity still reports
        // "tok".
        fcm(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", " "));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("tok", Host.call(activity, "getCachedFcmToken", null));
    }
}
