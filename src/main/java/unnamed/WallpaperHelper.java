/*
 * Gathers wallpaper helpers and several unrelated interface implementations, with the kind field
 * changing behaviour only in provideExecutor. The static helpers read and write one private
 * preferences file holding the display mode, the saved wallpaper paths, the last applied path and
 * the safe-mode state, and a broadcast tells the app's own receivers that the wallpaper state
 * changed. The two schedule methods turn a JSON config and the current time into a wallpaper id
 * plus a delay of at least one second until the next change. The remaining methods build models,
 * summarize text preferences, unwrap notification data, wrap registered components and encode
 * string lists with Java serialization and Base64.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.os.Bundle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.dorvafen.wallsync.R;
import com.google.firebase.components.ComponentRegistrar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallpaperHelper implements ModelFactory, ListCodec, ExecutorProvider, RegistrarProcessor, TaskContinuation, PreferenceSummarizer, EventSink {
    public static WallpaperHelper instance;
    public static WallpaperHelper otherInstance;
    public static final WallpaperHelper KIND_1 = new WallpaperHelper(1);
    public static final WallpaperHelper KIND_2 = new WallpaperHelper(2);
    public static final WallpaperHelper KIND_3 = new WallpaperHelper(3);
    public static final WallpaperHelper KIND_4 = new WallpaperHelper(4);
    public static final WallpaperHelper KIND_5 = new WallpaperHelper(5);
    public static final WallpaperHelper KIND_7 = new WallpaperHelper(7);
    public static final WallpaperHelper KIND_8 = new WallpaperHelper(8);
    public final int kind;

    public WallpaperHelper(int kind) {
        this.kind = kind;
    }

    public static void sendWallpaperStateBroadcast(Context context, boolean immediate) {
        Intent intent = new Intent("com.dorvafen.wallsync.ACTION_WALLPAPER_STATE_CHANGED");
        // Restricting the intent to this package keeps the broadcast from reaching other apps'
        // receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("immediate", immediate);
        context.getApplicationContext().sendBroadcast(intent);
    }

    public static String getDisplayMode(Context context) {
        String value = context.getApplicationContext()
                .getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE)
                .getString("display_mode", "live_wallpaper");
        return value != null ? value : "live_wallpaper";
    }

    public static Path makeLine(float x1, float y1, float x2, float y2) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        return path;
    }

    public static boolean isUserUnlocked(Context context) {
        Object service = context.getSystemService(Context.USER_SERVICE);
        UserManager userManager = service instanceof UserManager ? (UserManager) service : null;
        // A missing UserManager counts as unlocked.
        return userManager == null || userManager.isUserUnlocked();
    }

    public static String findWallpaperFile(Context context, String wallId) {
        String raw = context.getApplicationContext()
                .getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE)
                .getString("wallpaper_paths_json", null);
        // The stored id-to-path JSON map is used first, but only if the path names an existing
        // file; a parse error, a blank entry or a stale path falls through to the directory scan.
        if (raw != null && !StringHelper.isBlank(raw)) {
            try {
                JSONObject map = new JSONObject(raw);
                String path = map.optString(wallId, "");
                if (!StringHelper.isBlank(path) && new File(path).isFile()) {
                    return path;
                }
            } catch (Exception ignored) {
            }
        }

        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. "sky/blue 1" becomes "sky_blue_1", so the id can serve as a file name.
        String safeWallId = Pattern.compile("[^a-zA-Z0-9._-]")
                .matcher(wallId)
                .replaceAll("_");

        List<File> directories = java.util.Arrays.asList(new File[]{
                new File(context.getFilesDir(), "wallsync_cache"),
                new File(context.getCacheDir(), "wallsync_cache"),
                new File(context.getFilesDir(), "wallpapers")
        });
        List<String> extensions = java.util.Arrays.asList(new String[]{"png", "webp", "jpg", "jpeg"});

        // Directories are tried in list order, and within each directory png, webp, jpg and jpeg
        // are tried in that order, so the first existing file wins; null means nothing was found.
        for (File dir : directories) {
            if (!dir.isDirectory()) continue;
            for (String ext : extensions) {
                File candidate = new File(dir, safeWallId + "." + ext);
                if (candidate.isFile()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        return null;
    }

    public static PreferenceEntry intervalSchedule(JSONObject config, long nowMs) {
        JSONArray ids = config.optJSONArray("wallpaper_ids");
        if (ids == null || ids.length() == 0) return null;

        // A missing interval means 60 minutes and anything under 15 is raised to 15; e.g.
        // interval_minutes 5 gives 900000 ms.
        long durationMs = Math.max(config.optLong("interval_minutes", 60), 15L) * 60000L;
        long startMs = config.optLong("start_time_ms", 0);
        long elapsedMs = nowMs - startMs;
        // floorDiv and floorMod keep a start time in the future usable: elapsed -1 ms gives slot
        // -1 and, with 3 ids, index 2.
        long slotIndex = Math.floorDiv(elapsedMs, durationMs);
        int selectedIndex = (int) Math.floorMod(slotIndex, (long) ids.length());

        // A blank or missing id at the chosen position yields a null wallpaper id while the delay
        // is still computed.
        String wallpaperId = ids.optString(selectedIndex, "");
        if (StringHelper.isBlank(wallpaperId)) {
            wallpaperId = null;
        }

        // E.g. start 0, a 60-minute interval and now at 130 minutes give slot 2 and the next slot
        // at 180 minutes, a delay of 50 minutes; the 1000 ms floor keeps the delay at least a
        // second.
        long nextSlotMs = startMs + (slotIndex + 1L) * durationMs;
        long delayMs = Math.max(1000L, nextSlotMs - nowMs);
        return new PreferenceEntry(wallpaperId, delayMs);
    }

    public static PreferenceEntry dayPartSchedule(JSONObject config, long nowMs) {
        if (config == null || config.length() == 0) return null;

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(nowMs);
        // Hours come from Calendar.getInstance, so they follow the device's default time zone.
        int currentHour = now.get(Calendar.HOUR_OF_DAY);

        List<String> sequence = java.util.Arrays.asList(new String[]{"dawn", "morning", "afternoon", "evening", "night"});
        // startHours[i] is the hour when the part after sequence[i] begins, which makes it the
        // next change time for part i; night ends at 5.
        List<Integer> startHours = java.util.Arrays.asList(new Integer[]{8, 12, 17, 21, 5});

        int currentIndex;
        // Dawn is 5 to 8, morning 8 to 12, afternoon 12 to 17, evening 17 to 21, and every other
        // hour, across midnight, is night.
        if (5 <= currentHour && currentHour < 8) {
            currentIndex = 0;
        } else if (8 <= currentHour && currentHour < 12) {
            currentIndex = 1;
        } else if (12 <= currentHour && currentHour < 17) {
            currentIndex = 2;
        } else if (17 <= currentHour && currentHour < 21) {
            currentIndex = 3;
        } else {
            currentIndex = 4;
        }

        // Walk backwards from the current part of the day to the first one that has a wallpaper.
        String selectedId = null;
        // E.g. at 13:00 with only dawn and evening set, afternoon and morning are blank and dawn
        // is chosen; if no part is set, the id stays null.
        for (int i = 0; i < sequence.size(); i++) {
            int idx = Math.floorMod(currentIndex - i, sequence.size());
            String day = config.optString(sequence.get(idx), "");
            if (!StringHelper.isBlank(day)) {
                selectedId = day;
                break;
            }
        }

        Calendar next = (Calendar) now.clone();
        int nextHour = startHours.get(currentIndex);
        // Night before midnight ends at 5:00 the next day, so a day is added; during hours 0 to 4,
        // 5:00 is still today, e.g. 23:30 maps to 5:00 tomorrow and 2:00 to 5:00 today.
        if (currentIndex == 4 && currentHour >= 21) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        next.set(Calendar.HOUR_OF_DAY, nextHour);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        long delayMs = Math.max(1000L, next.getTimeInMillis() - nowMs);
        return new PreferenceEntry(selectedId, delayMs);
    }

    public static void saveLastAppliedPath(Context context, String path) {
        context.getApplicationContext()
                .getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE)
                .edit()
                .putString("last_applied_classic_path", path)
                .apply();
    }

    public static void saveSafeMode(Context context, boolean enabled, String path) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("safe_mode_enabled", enabled);
        // A null or blank path leaves any previously saved safe-mode path in place, while the
        // enabled flag is always written.
        if (path != null && !StringHelper.isBlank(path)) {
            editor.putString("safe_mode_path", path);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    @Override
    public ScreenModel createForClass(Class cls) {
        return AtomicHelper.newInstance(cls);
    }

    @Override
    public ScreenModel createForClassWithContext(Class cls, CreationOptions context) {
        return createForClass(cls);
    }

    @Override
    public ScreenModel createForDescriptor(ClassDescriptor descriptor, CreationOptions context) {
        // All three creation paths end in createForClass, so the creation options are never
        // consulted.
        return createForClassWithContext(descriptor.javaClass, context);
    }

    /**
     * Java serialization followed by Base64 with DEFAULT flags, so the output can contain line
     * breaks. Failures are rethrown unchecked.
     */
    @Override
    public String encodeList(List source) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(baos);
            // The whole list is serialized as one object, so a non-serializable element makes
            // writeObject throw, and that exception is rethrown unchecked.
            out.writeObject(source);
            out.flush();
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public CharSequence getSummary(Preference preference) {
        EditTextPreference editTextPreference = (EditTextPreference) preference;
        // Null or empty text shows the localized not-set string instead of a blank summary.
        return TextUtils.isEmpty(editTextPreference.getText()) ? editTextPreference.getContext().getString(R.string.not_set) : editTextPreference.getText();
    }

    @Override
    public Object parseNotificationData(AsyncResult result) {
        // The result must hold a Bundle; a missing notification_data entry gives null instead of a
        // payload.
        Intent intent = (Intent) ((Bundle) result.getResult()).getParcelable("notification_data");
        return intent != null ? new NotificationPayload(intent) : null;
    }

    @Override
    public void onItemBound(int i, Object obj) {
    }

    @Override
    public List decodeList(String encoded) {
        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            // The Base64 text is read back through ListObjectInputStream and must decode to a
            // List; any other type fails the cast and is rethrown unchecked.
            Object raw = new ListObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
            List source = (List) raw;
            ArrayList result = new ArrayList();
            // Only String elements are kept and others are dropped silently; e.g. ["a", 1, "b"]
            // decodes to ["a", "b"].
            for (Object item : source) {
                if (item instanceof String) {
                    result.add(item);
                }
            }
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object provideExecutor(DependencyLookup container) {
        // Kind 3 wraps the background executor, kind 4 the blocking one and every other kind the
        // UI one, each looked up by qualifier and turned into a coroutine dispatcher.
        switch (this.kind) {
            case 3:
                return kotlinx.coroutines.ExecutorsKt.from((Executor) container.get(new QualifiedKey(BackgroundQualifier.class, Executor.class)));
            case 4:
                return kotlinx.coroutines.ExecutorsKt.from((Executor) container.get(new QualifiedKey(BlockingQualifier.class, Executor.class)));
            default:
                return kotlinx.coroutines.ExecutorsKt.from((Executor) container.get(new QualifiedKey(UiQualifier.class, Executor.class)));
        }
    }

    public List wrapComponents(ComponentRegistrar registrar) {
        List<RegisteredComponent> components = registrar.getComponents();
        ArrayList wrapped = new ArrayList();
        for (RegisteredComponent cmp : components) {
            String name = cmp.name;
            // Named components are rebuilt with the same fields plus a NamedFactory that wraps the
            // original component, unnamed ones are kept as they are, and the list order is
            // preserved.
            if (name != null) {
                NamedFactory dependency = new NamedFactory(name, 0, cmp);
                cmp = new RegisteredComponent(name, cmp.providedTypes, cmp.dependencies, cmp.instantiation, cmp.type, dependency, cmp.publishedEvents);
            }
            wrapped.add(cmp);
        }
        return wrapped;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
