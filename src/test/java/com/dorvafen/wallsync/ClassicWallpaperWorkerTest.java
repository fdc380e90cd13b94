/*
 * Runs ClassicWallpaperWorker through WorkManager under Robolectric and checks the wallpapers it
 * leaves in the shadow WallpaperManager by their top-left pixel. Each test writes its state to the
 * "wallsync_native_state" preferences, enqueues one request with string input through run, and
 * reads back the final work state and stored keys. setUp sets the display mode to classic before
 * every test. The tests cover direct sets per target, a failed decode, scheduled ticks and safe
 * mode.
 */
package com.dorvafen.wallsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics let PNGs really be encoded, decoded and read back pixel by pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassicWallpaperWorkerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        Host.startWorkManager();
        // commit() writes synchronously, so the mode is stored before any work runs.
        prefs.edit().putString("display_mode", "classic").commit();
    }

    // A one-colour PNG under files/wallpapers, where findWallpaperFile looks for wallpaper ids.
    static File png(Context context, String name, int color) throws Exception {
        File file = new File(context.getFilesDir(), "wallpapers/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded pixel equals the given colour exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static Integer wallpaper(Context context, int which) {
        Bitmap bitmap = shadowOf(WallpaperManager.getInstance(context)).getBitmap(which);
        // Null means nothing was set for that flag; otherwise this is the colour as an ARGB int.
        return bitmap == null ? null : bitmap.getPixel(0, 0);
    }

    private WorkInfo.State run(String... keyValues) throws Exception {
        Data.Builder input = new Data.Builder();
        // Arguments are read as key, value pairs, and all values go in as strings.
        for (int i = 0; i < keyValues.length; i += 2) input.putString(keyValues[i], keyValues[i + 1]);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ClassicWallpaperWorker.class).setInputData(input.build()).build();
        WorkManager.getInstance(ctx).enqueue(request);
        // Host.runQueuedWork runs what was enqueued before the state is read.
        Host.runQueuedWork(ctx);
        // This is the request's final state, e.g. FAILED when the image can't be decoded.
        return WorkManager.getInstance(ctx).getWorkInfoById(request.getId()).get().getState();
    }

    @Test
    public void directSetsTheImageForItsTarget() throws Exception {
        run("mode", "direct", "image_path", png(ctx, "red.png", Color.RED).getPath(), "target", "home");
        assertEquals(Color.RED, (int) wallpaper(ctx, WallpaperManager.FLAG_SYSTEM));
        // Target "home" sets only the system wallpaper.
        assertNull(wallpaper(ctx, WallpaperManager.FLAG_LOCK));
        run("mode", "direct", "image_path", png(ctx, "blue.png", Color.BLUE).getPath(), "target", "lock");
        assertEquals(Color.BLUE, (int) wallpaper(ctx, WallpaperManager.FLAG_LOCK));
        String green = png(ctx, "green.png", Color.GREEN).getPath();
        // With no target, both screens are set.
        run("mode", "direct", "image_path", green);
        assertEquals(Color.GREEN, (int) wallpaper(ctx, WallpaperManager.FLAG_SYSTEM));
        assertEquals(Color.GREEN, (int) wallpaper(ctx, WallpaperManager.FLAG_LOCK));
        assertEquals(green, prefs.getString("last_applied_classic_path", null));

        // A file that can't be decoded fails and changes nothing.
        File bad = new File(ctx.getFilesDir(), "bad.png");
        Files.write(bad.toPath(), new byte[] {1, 2, 3});
        assertEquals(WorkInfo.State.FAILED, run("mode", "direct", "image_path", bad.getPath(), "target", "both"));
        assertEquals(Color.GREEN, (int) wallpaper(ctx, WallpaperManager.FLAG_SYSTEM));
        assertEquals(green, prefs.getString("last_applied_classic_path", null));
    }

    @Test
    public void tickAppliesTheCurrentSlotOnceAndQueuesOneNextTick() throws Exception {
        png(ctx, "a.png", Color.RED);
        png(ctx, "b.png", Color.BLUE);
        // 15-minute slots that began 20 minutes ago: slot "b" is current and ends in 10 minutes.
        prefs.edit().putString("wallpaper_target", "home").putString("schedule_json", new JSONObject()
                .put("enabled", true).put("wallpaper_ids", new JSONArray().put("a").put("b"))
                .put("interval_minutes", 15).put("start_time_ms", System.currentTimeMillis() - 20 * 60000L).toString()).commit();
        // The slot index is 20 div 15 = 1, so id "b" (blue) applies; the slot ends 2 × 15 = 30
        // minutes after the start, which is 10 minutes from now.
        run("mode", "schedule_tick");
        assertEquals(Color.BLUE, (int) wallpaper(ctx, WallpaperManager.FLAG_SYSTEM));
        // A wallpaper_target of "home" leaves the lock screen untouched.
        assertNull(wallpaper(ctx, WallpaperManager.FLAG_LOCK));

        // A second tick with nothing new sets nothing, and still one tick waits, 10 minutes out.
        WallpaperManager.getInstance(ctx).setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), null, true, WallpaperManager.FLAG_SYSTEM);
        run("mode", "schedule_tick");
        // The fresh bitmap is fully transparent, pixel 0, so 0 here shows the tick did not set "b"
        // again.
        assertEquals(0, (int) wallpaper(ctx, WallpaperManager.FLAG_SYSTEM));
        int waiting = 0;
        for (WorkInfo info : WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("classic_schedule_tick").get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                waiting++;
                // A little time has passed since start_time_ms was taken, so the delay lies just
                // under 10 minutes.
                assertTrue(info.getInitialDelayMillis() > 9 * 60000L && info.getInitialDelayMillis() <= 10 * 60000L);
            }
        }
        // Only ENQUEUED entries count, so finished runs under the unique name don't matter;
        // exactly one may wait.
        assertEquals(1, waiting);
    }

    @Test
    public void tickInSafeModeAppliesTheSafePath() throws Exception {
        String safe = png(ctx, "safe.png", Color.YELLOW).getPath();
        prefs.edit().putBoolean("safe_mode_enabled", true).putString("safe_mode_path", safe)
                .putString("active_wallpaper_path", png(ctx, "active.png", Color.RED).getPath()).commit();
        // Safe mode wins over the active path: yellow, not red, is applied.
        run("mode", "schedule_tick");
        // No wallpaper_target is stored in this test, and the lock screen is still set.
        assertEquals(Color.YELLOW, (int) wallpaper(ctx, WallpaperManager.FLAG_LOCK));
        assertEquals(safe, prefs.getString("last_applied_classic_path", null));

        // Outside classic mode a tick does nothing.
        prefs.edit().putBoolean("safe_mode_enabled", false).putString("display_mode", "live_wallpaper").commit();
        run("mode", "schedule_tick");
        // It is still yellow, so the red active wallpaper was not applied.
        assertEquals(Color.YELLOW, (int) wallpaper(ctx, WallpaperManager.FLAG_LOCK));
    }
}
