/*
 * Receives FCM data messages and tokens and records them in wallsync_native_state. A message is
 * handled only while the user is unlocked. Its string payload is filtered into msg.data, and a
 * non-empty payload sets pending_fcm_sync and last_fcm_event. A non-blank wallpaper_id that
 * WallpaperHelper.findWallpaperFile resolves becomes active_wallpaper_path. For such an id the
 * service also sends the wallpaper state broadcast and, in classic display mode, enqueues a
 * schedule_tick of ClassicWallpaperWorker. That worker falls back to active_wallpaper_path when
 * safe mode and the schedule select nothing.
 */
package com.dorvafen.wallsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.UserManager;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.LinkedHashMap;
import java.util.Set;

import unnamed.StringHelper;
import unnamed.SyncHelper;
import unnamed.WallpaperHelper;

// A FirebaseMessagingService (FCM).
//
// Handles data messages of the form:
//
//   * `{ "type": "sync_wakeup", "wallpaper_id": "..." }`
//
// and stores new FCM tokens locally.
public final class SyncFcmService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage msg) {
        Context context = getApplicationContext();
        UserManager userManager = null;
        Object service = context.getSystemService(Context.USER_SERVICE);
        if (service instanceof UserManager) {
            userManager = (UserManager) service;
        }
        // A missing UserManager counts as unlocked. When locked, the message is dropped with
        // nothing stored or queued.
        boolean userUnlocked = userManager != null ? userManager.isUserUnlocked() : true;

        if (!userUnlocked) return;

        // The data map is built once and kept in msg.data, so later reads reuse it.
        if (msg.data == null) {
            BaseBundle baseBundle = msg.bundle;
            ArrayMap dataMap = new ArrayMap<>(0);

            Set<String> keySet = baseBundle.keySet();
            for (String key : keySet) {
                Object value = baseBundle.get(key);
                // Only String values are copied; values of any other type are dropped.
                if (value instanceof String) {
                    String strVal = (String) value;
                    boolean startsWithGoogle = key.startsWith("google.");
                    boolean startsWithGcm = key.startsWith("gcm.");
                    boolean isFrom = key.equals("from");
                    boolean isMessageType = key.equals("message_type");
                    boolean isCollapseKey = key.equals("collapse_key");

                    // For example, a bundle holding from, google.message_id and wallpaper_id
                    // yields a map with only wallpaper_id.
                    if (!startsWithGoogle && !startsWithGcm && !isFrom && !isMessageType && !isCollapseKey) {
                        dataMap.put(key, strVal);
                    }
                }
            }
            msg.data = dataMap;
        }
        SimpleArrayMap data = msg.data;

        // An empty payload, including one whose keys were all filtered out, ends handling without
        // touching preferences.
        if (!data.isEmpty()) {

            String eventType = (String) data.get("type");
            // A payload without a type is recorded as sync_wakeup, so last_fcm_event is set
            // whenever the payload is non-empty.
            if (eventType == null) eventType = "sync_wakeup";

            String wallpaperId = (String) data.get("wallpaper_id");

            // Set the pending flag and record the last event.
            // The pending flag and the event name are written even when no wallpaper_id is
            // present.
            SharedPreferences.Editor editor = context.getApplicationContext()
                    .getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("pending_fcm_sync", true)
                    .putString("last_fcm_event", eventType);

            // An id with no cached file leaves any earlier active_wallpaper_path in place rather
            // than clearing it.
            if (wallpaperId != null && !StringHelper.isBlank(wallpaperId)) {
                String wpPath = WallpaperHelper.findWallpaperFile(context, wallpaperId);
                if (wpPath != null) {
                    editor.putString("active_wallpaper_path", wpPath);
                }
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the worker enqueued below already reads the new
            // active_wallpaper_path.
            editor.apply();

            if (wallpaperId != null && !StringHelper.isBlank(wallpaperId)) {
                // The file is looked up again rather than reusing wpPath; the broadcast and the
                // tick follow only when it resolves.
                String cachedPath = WallpaperHelper.findWallpaperFile(context, wallpaperId);

                if (cachedPath != null) {
                    WallpaperHelper.sendWallpaperStateBroadcast(context, false);

                    String currentMode = WallpaperHelper.getDisplayMode(context);

                    if (currentMode.equals("classic")) {
                        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
                        values.put("mode", "schedule_tick");
                        Data inputData = new Data(values);
                        SyncHelper.validateData(inputData);
                        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ClassicWallpaperWorker.class);
                        builder.setInputData(inputData);
                        OneTimeWorkRequest request = builder.build();
                        // A plain enqueue, separate from the unique classic_schedule_tick work, so
                        // it runs independently of any tick already pending.
                        WorkManager.getInstance(context.getApplicationContext())
                                .enqueue(request);
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Context context = getApplicationContext();
        UserManager userManager = null;
        Object service = context.getSystemService(Context.USER_SERVICE);
        if (service instanceof UserManager) {
            userManager = (UserManager) service;
        }
        boolean userUnlocked = userManager != null ? userManager.isUserUnlocked() : true;

        // A token delivered while locked, or one rejected by StringHelper.isBlank, is not stored here.
        if (userUnlocked && !StringHelper.isBlank(token)) {
            // Persist the token locally.
            context.getApplicationContext()
                    .getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE)
                    .edit()
                    .putString("fcm_token", token)
                    .apply();
        }
    }
}
