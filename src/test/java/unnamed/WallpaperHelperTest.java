/*
 * Tests WallpaperHelper's schedule calculations and its wallpaper file lookup. Each schedule
 * returns a PreferenceEntry whose key is the wallpaper id to show and whose value is the delay in
 * milliseconds until the next change, or null when nothing is configured. findWallpaperFile first
 * tries the stored path for an id and then a cached file named after a safe form of the id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperHelperTest {
    private static final long MINUTE = 60000L;

    @Test
    public void intervalScheduleGivesTheSlotIdAndTheDelayToTheNextSlot() throws Exception {
        JSONObject config = new JSONObject().put("wallpaper_ids", new JSONArray().put("0").put("1").put("2")).put("interval_minutes", 30);
        // With 30-minute slots, 70 minutes falls in slot 2 (70 / 30 = 2), giving id "2", and the
        // next slot starts at 90 minutes, 20 minutes later.
        PreferenceEntry entry = WallpaperHelper.intervalSchedule(config, 70 * MINUTE);
        assertEquals("2", entry.key);
        assertEquals(20 * MINUTE, entry.value);
        // Before the start the slot wraps to the last id.
        entry = WallpaperHelper.intervalSchedule(config.put("start_time_ms", 10 * MINUTE), 0);
        assertEquals("2", entry.key);
        assertEquals(10 * MINUTE, entry.value);
        // Intervals under 15 minutes count as 15.
        entry = WallpaperHelper.intervalSchedule(config.put("start_time_ms", 0).put("interval_minutes", 5), 16 * MINUTE);
        assertEquals("1", entry.key);
        assertEquals(14 * MINUTE, entry.value);
        // Without any ids or settings there is nothing to schedule.
        assertNull(WallpaperHelper.intervalSchedule(new JSONObject(), 0));
    }

    @Test
    public void dayPartScheduleWalksBackToAFilledPartAndEndsAtItsBoundary() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // UTC is forced so that at(hour) falls exactly on that hour; the saved zone is put back in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            JSONObject slots = new JSONObject().put("evening", "e").put("night", "n");
            // At 23:00 the night part applies; a 6-hour delay ends at 05:00, and from 02:00 the
            // same boundary is 3 hours away.
            PreferenceEntry entry = WallpaperHelper.dayPartSchedule(slots, at(23));
            assertEquals("n", entry.key);
            assertEquals(6 * 60 * MINUTE, entry.value);
            entry = WallpaperHelper.dayPartSchedule(slots, at(2));
            assertEquals(3 * 60 * MINUTE, entry.value);
            // Morning and dawn are blank, so the walk wraps to night.
            assertEquals("n", WallpaperHelper.dayPartSchedule(slots, at(9)).key);
            // At 18:00 the evening part is filled, so its own id is used.
            assertEquals("e", WallpaperHelper.dayPartSchedule(slots, at(18)).key);
            assertNull(WallpaperHelper.dayPartSchedule(new JSONObject(), at(9)));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    private static long at(int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, including seconds and milliseconds, so only the date and
        // hour set below count.
        calendar.clear();
        calendar.set(2026, Calendar.MARCH, 3, hour, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void findWallpaperFilePrefersAnExistingStoredPathThenTheSafeIdInTheCaches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cached = new File(context.getCacheDir(), "wallsync_cache/a_b_c.webp");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        File stored = new File(context.getFilesDir(), "stored.png");
        stored.createNewFile();
        context.getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE).edit()
                .putString("wallpaper_paths_json", new JSONObject().put("s", stored.getPath()).put("a/b c", "/gone.png").toString()).commit();
        assertEquals(stored.getPath(), WallpaperHelper.findWallpaperFile(context, "s"));
        // The stored path is missing, so the lookup falls back to the cache, where '/' and ' ' in
        // the id have become '_' and the file has a .webp extension.
        assertEquals(cached.getAbsolutePath(), WallpaperHelper.findWallpaperFile(context, "a/b c"));
        // An id with no stored path and no cached file gives null.
        assertNull(WallpaperHelper.findWallpaperFile(context, "missing"));
    }
}
