package com.dorvafen.wallsync;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/**
 * The host's part, shared by the start and the tests: Robolectric plays Android, and this class
 * starts WorkManager as Android does, lets queued work run, and plays Dart on the app's channel.
 */
public final class Host {
    public static final String NOT_IMPLEMENTED = "notImplemented";

    // WorkManager starts from the manifest's startup provider. Its instances, and the startup
    // library's, are static, so those left by an earlier run in this class loader are dropped.
    public static void startWorkManager() throws Exception {
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            clearStatic(WorkManagerImpl.class, name);
        }
        clearStatic(AppInitializer.class, "sInstance");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dorvafen.wallsync.androidx-startup");
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    // Runs the main looper and WorkManager's threads until no work is running or due.
    public static void runQueuedWork(Context context) throws Exception {
        WorkManager workManager = WorkManager.getInstance(context);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (WorkInfo info : workManager.getWorkInfosByTag(ClassicWallpaperWorker.class.getName()).get()) {
                WorkInfo.State state = info.getState();
                busy |= state == WorkInfo.State.RUNNING || state == WorkInfo.State.BLOCKED
                        || (state == WorkInfo.State.ENQUEUED && info.getInitialDelayMillis() == 0);
            }
            if (!busy) return;
            Thread.sleep(20);
        }
        throw new IllegalStateException("Queued work did not finish");
    }

    // Sends one call over com.dorvafen.wallsync/native, as Dart does, and waits for the reply.
    public static Object call(MainActivity activity, String method, Object arguments) throws Exception {
        Object[] reply = new Object[1];
        boolean[] answered = new boolean[1];
        activity.getFlutterEngine().getDartExecutor().invokeMethod(MainActivity.CHANNEL_NAME,
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = result;
                        answered[0] = true;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply[0] = "error " + errorCode + ": " + errorMessage;
                        answered[0] = true;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = NOT_IMPLEMENTED;
                        answered[0] = true;
                    }
                });
        // Some replies come from a background thread through the main looper.
        for (int i = 0; i < 500 && !answered[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!answered[0]) throw new IllegalStateException(method + " was not answered");
        return reply[0];
    }
}
