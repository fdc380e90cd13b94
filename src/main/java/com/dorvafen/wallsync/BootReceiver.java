/*
 * Restores wallpaper state after a boot, a locked boot or a package replacement, but only once
 * WallpaperHelper.isUserUnlocked reports true. It calls SyncHelper.notifyStateChanged. In classic
 * display mode with a stored schedule whose enabled flag is true, it enqueues one schedule_tick
 * run of ClassicWallpaperWorker, which then queues each later tick itself. It ends by sending the
 * wallpaper state broadcast and requesting a listening-state update for SafeModeTileService.
 */
package com.dorvafen.wallsync;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.quicksettings.TileService;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import unnamed.SyncHelper;
import unnamed.WallpaperHelper;

// A manifest-registered BroadcastReceiver.
// After a boot or an app update it re-enqueues the classic wallpaper schedule tick
// and asks the system to rebind the safe mode tile.
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        // Any action other than these three ends the call with nothing done.
        boolean shouldRestore = action.equals(Intent.ACTION_BOOT_COMPLETED)
                || action.equals(Intent.ACTION_LOCKED_BOOT_COMPLETED)
                || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED);
        if (!shouldRestore) return;

        // A LOCKED_BOOT_COMPLETED that arrives while this check is false is skipped entirely,
        // including the tile request at the end.
        if (!WallpaperHelper.isUserUnlocked(context)) return;
        SyncHelper.notifyStateChanged(context);

        if (WallpaperHelper.getDisplayMode(context).equals("classic")) {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE);
            String scheduleJson = prefs.getString("schedule_json", null);
            boolean scheduleEnabled = false;
            if (scheduleJson != null) {
                try {
                    // A missing schedule, malformed JSON or an absent enabled key all leave
                    // scheduleEnabled false, so no tick is enqueued.
                    scheduleEnabled = new JSONObject(scheduleJson).optBoolean("enabled", false);
                } catch (Exception e) {
                    // ignore parse error
                }
            }
            if (scheduleEnabled) {
                LinkedHashMap<String, Object> values = new LinkedHashMap<>();
                values.put("mode", "schedule_tick");
                Data inputData = new Data(values);
                SyncHelper.validateData(inputData);
                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ClassicWallpaperWorker.class);
                builder.setInputData(inputData);
                OneTimeWorkRequest request = builder.build();
                // This is a plain enqueue, not the unique classic_schedule_tick work the worker
                // uses, so it runs independently of any tick already pending.
                WorkManager.getInstance(context.getApplicationContext()).enqueue(request);
            }
        }

        WallpaperHelper.sendWallpaperStateBroadcast(context, true);
        // Ask the framework to rebind the QS tile so it shows the current state promptly.
        try {
            TileService.requestListeningState(context.getApplicationContext(),
                    new ComponentName(context.getApplicationContext(), SafeModeTileService.class));
        } catch (Exception e) {
            // ignore
        }
    }
}
