/*
 * Runs SyncLiveWallpaperService's engine on an ImageReader surface under Robolectric and checks
 * the pixels of each posted frame as the stored state changes. The test plays the wallpaper host,
 * giving the engine a surface and the visibility callbacks, then writes preferences and sends the
 * state broadcast. expect polls the main looper until the newest frame shows the awaited colour.
 * The test walks from the active path to a scheduled slot with its note, then to the safe-mode
 * file, and finally to the drawn backdrop once that file is gone.
 */
package com.dorvafen.wallsync;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.IntPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import unnamed.WallpaperHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncLiveWallpaperServiceTest {
    /**
     * The reader is 200 by 200 to match the size given to onSurfaceChanged, and holds at most two
     * images at once.
     */
    private final ImageReader reader = ImageReader.newInstance(200, 200, PixelFormat.RGBA_8888, 2);
    private Bitmap frame;

    private String png(Context ctx, String name, int color) throws Exception {
        File f = new File(ctx.getFilesDir(), name + ".png");
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    private int px(int x, int y) {
        // Alpha is masked off; -1 means no frame yet and fails every check below.
        return frame == null ? -1 : frame.getPixel(x, y) & 0xFFFFFF;
    }

    // Keeps each frame the engine posts to the reader's surface; the bitmap reads the buffer in
    // the surface's own pixel order.
    private void onFrame(ImageReader r) {
        Image img = r.acquireNextImage();
        Image.Plane p = img.getPlanes()[0];
        // Width comes from the row stride at 4 bytes per pixel, since rows may be padded past 200
        // pixels.
        frame = Bitmap.createBitmap(p.getRowStride() / 4, 200, Bitmap.Config.ARGB_8888);
        frame.copyPixelsFromBuffer(p.getBuffer());
        // Closing returns the buffer to the reader, which holds at most two images.
        img.close();
    }

    // Waits for the decode and the posted frames until the pixel of the latest frame passes.
    private void expect(int x, int y, IntPredicate ok) throws Exception {
        // Up to 300 rounds of a 10 ms sleep and 20 ms of looper time give about 3 s of real time
        // and 6 s on the looper.
        for (int i = 0; i < 300 && !ok.test(px(x, y)); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The message gives the last pixel in hex.
        assertTrue(Integer.toHexString(px(x, y)), ok.test(px(x, y)));
    }

    @Test
    public void drawsWhatTheStateSays() throws Exception {
        SyncLiveWallpaperService service = Robolectric.buildService(SyncLiveWallpaperService.class).create().get();
        Context ctx = service.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE);
        prefs.edit().putString("active_wallpaper_path", png(ctx, "red", 0xFFFF0000)).commit();

        // The wallpaper host's part: a surface to draw on, drawing allowed, then the callbacks.
        SyncLiveWallpaperService.SyncEngine engine = (SyncLiveWallpaperService.SyncEngine) service.onCreateEngine();
        reader.setOnImageAvailableListener(this::onFrame, new Handler(getMainLooper()));
        SurfaceHolder holder = engine.getSurfaceHolder();
        // ReflectionHelpers fills in hidden fields a real host would set.
        ReflectionHelpers.setField(holder, "mSurface", reader.getSurface());
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 200, 200);
        engine.onVisibilityChanged(true);
        // The active path's red fills the centre.
        expect(100, 100, c -> c == 0xFF0000);

        prefs.edit().putString("schedule_json", "{\"enabled\":true,\"wallpaper_ids\":[\"g\"],\"interval_minutes\":30}")
                .putString("wallpaper_paths_json", "{\"g\":\"" + png(ctx, "green", 0xFF00FF00) + "\"}")
                .putString("active_note", "Hello").putBoolean("show_note_overlay", true).commit();
        WallpaperHelper.sendWallpaperStateBroadcast(ctx, false);
        // The enabled schedule's only id, "g", now wins over the active path.
        expect(100, 100, c -> c == 0x00FF00);
        // The note box's dark fill sits just above 85.5% of the height.
        expect(100, 168, c -> c != 0x00FF00 && (c & 0xFF00) < 0x8000);

        String blue = png(ctx, "blue", 0xFF0000FF);
        prefs.edit().putBoolean("safe_mode_enabled", true).putString("safe_mode_path", blue).commit();
        WallpaperHelper.sendWallpaperStateBroadcast(ctx, false);
        // Safe mode's blue overrides the schedule.
        expect(100, 100, c -> c == 0x0000FF);

        new File(blue).delete();
        WallpaperHelper.sendWallpaperStateBroadcast(ctx, true);
        // The safe backdrop's dark slate gradient (green above red, a little blue).
        expect(100, 100, c -> (c >> 8 & 0xFF) > (c >> 16) && (c & 0xFF) > 0x10 && (c & 0xFF) < 0x30);
    }
}
