/*
 * Provides a Quick Settings tile that flips the stored safe_mode_enabled flag and mirrors it in
 * the tile. A click first checks WallpaperHelper.isUserUnlocked. It then saves the inverted flag
 * through WallpaperHelper.saveSafeMode and sends the wallpaper state broadcast. In classic display
 * mode it also resets the last applied path and enqueues a schedule_tick of
 * ClassicWallpaperWorker, so the image is chosen again under the new flag. Clicks and
 * onStartListening both end in refreshTileUi, which reads the flag back and redraws the label,
 * state and, on Android Q and later, the subtitle.
 */
package com.dorvafen.wallsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.LinkedHashMap;

import unnamed.SyncHelper;
import unnamed.TileCompanion;
import unnamed.WallpaperHelper;

// A QS Tile that toggles "Safe Mode" (state in wallsync_native_state).
public final class SafeModeTileService extends TileService {

    public static final TileCompanion Companion = new TileCompanion();

    @Override
    public void onClick() {
        super.onClick();
        Context context = getApplicationContext();
        if (!WallpaperHelper.isUserUnlocked(context)) return;

        SharedPreferences prefs = context.getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE);
        boolean currentSafeMode = prefs.getBoolean("safe_mode_enabled", false);
        // The new value comes from the stored flag, not from the tile's displayed state: stored
        // false gives true, stored true gives false.
        boolean nextSafeMode = !currentSafeMode;

        WallpaperHelper.saveSafeMode(context, nextSafeMode, null);
        WallpaperHelper.sendWallpaperStateBroadcast(context, true);

        String mode = WallpaperHelper.getDisplayMode(context);
        if (mode.equals("classic")) {
            // ClassicWallpaperWorker applies a path only when it differs from
            // last_applied_classic_path, and this null is saved before the tick is enqueued.
            WallpaperHelper.saveLastAppliedPath(context, null);

            LinkedHashMap<String, Object> values = new LinkedHashMap<>();
            values.put("mode", "schedule_tick");
            Data inputData = new Data(values);
            SyncHelper.validateData(inputData);
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ClassicWallpaperWorker.class);
            builder.setInputData(inputData);
            OneTimeWorkRequest request = builder.build();
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueue(request);
        }

        refreshTileUi();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        refreshTileUi();
    }

    private void refreshTileUi() {
        Tile tile = getQsTile();
        if (tile == null) return;

        Context context = getApplicationContext();
        UserManager userManager = null;
        Object service = context.getSystemService(Context.USER_SERVICE);
        if (service instanceof UserManager) {
            userManager = (UserManager) service;
        }
        // A missing UserManager counts as unlocked. While locked, the preferences are not read, so
        // the tile shows safeMode false, which is the inactive state with the off subtitle.
        boolean userUnlocked = userManager != null ? userManager.isUserUnlocked() : true;
        boolean safeMode = false;
        if (userUnlocked) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "wallsync_native_state",
                    Context.MODE_PRIVATE
            );
            safeMode = prefs.getBoolean("safe_mode_enabled", false);
        }

        tile.setLabel(getString(R.string.safe_mode_tile_label));
        tile.setState(safeMode ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);

        // Subtitles are only available on Android Q+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.setSubtitle(getString(safeMode ? R.string.safe_mode_active : R.string.safe_mode_off));
        }
        tile.updateTile();
    }
}
