package com.dorvafen.wallsync;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import unnamed.PreferenceEntry;
import unnamed.StringHelper;
import unnamed.WallpaperHelper;

/**
 * Worker class named as the target of every request built in this package: mode direct sets the
 * given image, mode schedule_tick applies what the schedule, safe mode or active path selects.
 */
public final class ClassicWallpaperWorker extends Worker {
  public ClassicWallpaperWorker(
        @NonNull Context context,
        @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    Data input = getInputData();
    if ("direct".equals(input.getString("mode"))) {
      return applyWallpaper(context, input.getString("image_path"), input.getString("target"))
          ? Result.success() : Result.failure();
    }
    // Schedule ticks only act in classic display mode.
    if (!WallpaperHelper.getDisplayMode(context).equals("classic")) return Result.success();

    SharedPreferences prefs = context.getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE);
    // The path is chosen as the live wallpaper chooses it: safe mode, then the schedule, then the
    // active wallpaper.
    String path = null;
    Long boundaryMs = null;
    if (prefs.getBoolean("safe_mode_enabled", false)) {
      path = existingFile(prefs.getString("safe_mode_path", null));
    } else {
      try {
        JSONObject schedule = new JSONObject(prefs.getString("schedule_json", "{}"));
        if (schedule.optBoolean("enabled", false)) {
          long now = System.currentTimeMillis() + prefs.getLong("server_offset_ms", 0L);
          PreferenceEntry entry = schedule.optString("mode", "sync").toLowerCase(Locale.US).equals("story")
              ? WallpaperHelper.dayPartSchedule(schedule.optJSONObject("story_slots"), now)
              : WallpaperHelper.intervalSchedule(schedule, now);
          if (entry != null) {
            boundaryMs = (Long) entry.value;
            if (entry.key != null) path = WallpaperHelper.findWallpaperFile(context, (String) entry.key);
          }
        }
      } catch (Exception ignored) {
      }
      if (path == null) path = existingFile(prefs.getString("active_wallpaper_path", null));
    }

    boolean applied = true;
    if (path != null && !path.equals(prefs.getString("last_applied_classic_path", null))) {
      applied = applyWallpaper(context, path, prefs.getString("wallpaper_target", "both"));
    }
    if (boundaryMs != null) {
      // One pending tick at a time: the next one replaces any tick already queued.
      OneTimeWorkRequest next = new OneTimeWorkRequest.Builder(ClassicWallpaperWorker.class)
          .setInputData(new Data(Collections.singletonMap("mode", "schedule_tick")))
          .setInitialDelay(boundaryMs, TimeUnit.MILLISECONDS)
          .build();
      WorkManager.getInstance(context).enqueueUniqueWork("classic_schedule_tick", ExistingWorkPolicy.REPLACE, next);
    }
    return applied ? Result.success() : Result.failure();
  }

  private static String existingFile(String path) {
    return path != null && !StringHelper.isBlank(path) && new File(path).isFile() ? path : null;
  }

  // Sets the image for home, lock or both (anything else) and records it as the last applied path.
  private static boolean applyWallpaper(Context context, String path, String target) {
    if (path == null) return false;
    Bitmap bitmap = BitmapFactory.decodeFile(path);
    if (bitmap == null) return false;
    int which = "home".equals(target) ? WallpaperManager.FLAG_SYSTEM
        : "lock".equals(target) ? WallpaperManager.FLAG_LOCK
        : WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK;
    try {
      WallpaperManager.getInstance(context).setBitmap(bitmap, null, true, which);
    } catch (Exception e) {
      return false;
    }
    WallpaperHelper.saveLastAppliedPath(context, path);
    return true;
  }
}
