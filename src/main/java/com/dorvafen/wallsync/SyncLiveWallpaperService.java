/*
 * Runs a live wallpaper engine that picks an image from app preferences (a safe-mode path, a JSON
 * schedule, or the active wallpaper path), decodes it off the main thread and draws it with an
 * optional note card. Broadcasts, visibility and surface changes, and a timer set for the next
 * schedule boundary all lead into refreshWallpaperState. That method resolves the path and, when
 * it differs from the loaded one, sends decoding to a single-thread executor. The executor only
 * decodes; the result is posted to the main handler and either swapped in or crossfaded, while
 * renderFrame re-posts itself until the fade ends. With no usable image, a gradient backdrop with
 * two rings is drawn instead.
 */
package com.dorvafen.wallsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.BitmapUtils;
import unnamed.Logger;
import unnamed.MathUtils;
import unnamed.PreferenceEntry;
import unnamed.RenderState;
import unnamed.StringHelper;
import unnamed.Texts;
import unnamed.WallpaperHelper;

/**
 * Live wallpaper that draws the stored or scheduled wallpaper, crossfades between
 * changes and optionally shows the active note near the bottom of the screen.
 * State is re-read whenever ACTION_WALLPAPER_STATE_CHANGED is broadcast.
 */
public final class SyncLiveWallpaperService extends WallpaperService {
  @Override
  public Engine onCreateEngine() {
    return new SyncEngine();
  }

  /**
   * Owns both bitmaps and recycles each one it replaces or drops. previousBitmap is non-null only
   * between the start of a crossfade and finishCrossfadeImmediately.
   */
  public final class SyncEngine extends Engine {
    /**
     * Every delayed redraw, boundary timer and decoded-bitmap handoff goes through this
     * main-looper handler, so removeCallbacks on it can cancel them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Single-thread executor for bitmap decoding. */
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();

    /**
     * Fade length used by drawWallpaperCanvas to turn elapsed uptime into progress from 0 to 1.
     */
    private final long crossfadeDurationMs = 420L;

    @Nullable private Bitmap currentBitmap;
    @Nullable private Bitmap previousBitmap;
    /**
     * Path of currentBitmap, compared with each newly resolved path to skip decoding the same file
     * again.
     */
    @Nullable private String currentLoadedPath;
    /** The path the latest refresh asked for; a decode for any other path is dropped. */
    @Nullable private String requestedPath;
    @Nullable private String currentNote;
    /**
     * Remembered between refreshes so that entering safe mode can be detected; it also picks the
     * backdrop palette and hides the note.
     */
    private boolean currentIsSafeMode;
    private boolean showNoteOverlay = true;

    /**
     * Zero until onSurfaceChanged runs; renderFrame draws nothing while either dimension is zero.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean isEngineVisible;
    /**
     * While true, renderFrame keeps posting frameRunnable and drawWallpaperCanvas blends
     * previousBitmap under currentBitmap.
     */
    private boolean crossfadeActive;
    /**
     * SystemClock.uptimeMillis at fade start; uptime is not affected when the wall clock is
     * changed.
     */
    private long crossfadeStartMs;
    /**
     * Makes register and unregister idempotent, so the receiver is never added twice or removed
     * when absent.
     */
    private boolean receiverRegistered;

    // Paint objects reused across frames.
    private final Paint bitmapPaint      = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * Kept separate from bitmapPaint so the incoming image can take a changing alpha while the
     * outgoing one stays fully opaque.
     */
    private final Paint fadePaint        = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint scrimPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint noteBgPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint noteBorderPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint noteTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fallbackAccentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable frameRunnable         = this::renderFrame;
    /**
     * Fires after a schedule boundary and refreshes without forcing, so a scheduled change
     * crossfades; it does nothing while hidden.
     */
    private final Runnable scheduleBoundaryRunnable = () -> {
      if (isEngineVisible) {
        refreshWallpaperState(false);
      }
    };
    private final StateReceiver stateReceiver = new StateReceiver(this);

    public SyncEngine() {
      noteBgPaint.setColor(Color.argb(156, 15, 16, 26));
      noteBgPaint.setStyle(Paint.Style.FILL);
      noteBorderPaint.setColor(Color.argb(72, 255, 255, 255));
      noteBorderPaint.setStyle(Paint.Style.STROKE);
      noteTextPaint.setColor(Color.argb(242, 248, 250, 255));
      fallbackAccentPaint.setStyle(Paint.Style.STROKE);
      fallbackAccentPaint.setColor(Color.argb(38, 167, 139, 250));
    }

    /**
     * Registers the receiver once per engine; onDestroy removes it.
     */
    @Override
    public void onCreate(@NonNull SurfaceHolder surfaceHolder) {
      super.onCreate(surfaceHolder);
      registerStateReceiver();
    }

    /**
     * Unregisters first so no broadcast starts a new refresh, then cancels queued posts, stops the
     * executor and frees both bitmaps.
     */
    @Override
    public void onDestroy() {
      super.onDestroy();
      unregisterStateReceiver();
      mainHandler.removeCallbacksAndMessages(null);
      decodeExecutor.shutdownNow();
      recycleBitmapSafely(previousBitmap);
      previousBitmap = null;
      recycleBitmapSafely(currentBitmap);
      currentBitmap = null;
    }

    /**
     * The scrim gradient depends on the height, so it is rebuilt here; the refresh is forced so
     * the new surface gets an instant swap, not a fade.
     */
    @Override
    public void onSurfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
      super.onSurfaceChanged(holder, format, width, height);
      surfaceWidth = width;
      surfaceHeight = height;
      updateScrimShader();
      refreshWallpaperState(true);
    }

    /**
     * Cancels the frame loop and boundary timer, since there is no surface left to draw on.
     */
    @Override
    public void onSurfaceDestroyed(@NonNull SurfaceHolder holder) {
      super.onSurfaceDestroyed(holder);
      isEngineVisible = false;
      mainHandler.removeCallbacks(frameRunnable);
      mainHandler.removeCallbacks(scheduleBoundaryRunnable);
    }

    /**
     * Showing re-reads state; hiding stops both timers and ends any fade, which recycles the
     * outgoing bitmap instead of holding it while hidden.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
      super.onVisibilityChanged(visible);
      isEngineVisible = visible;
      if (visible) {
        Context appContext = getApplicationContext();
        SharedPreferences prefs = appContext.getApplicationContext()
            .getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE);
        boolean safeMode = prefs.getBoolean("safe_mode_enabled", false);
        // Skip the crossfade when safe mode is on or nothing has been drawn yet.
        boolean forceImmediate = safeMode || (currentBitmap == null);
        refreshWallpaperState(forceImmediate);
      } else {
        mainHandler.removeCallbacks(frameRunnable);
        mainHandler.removeCallbacks(scheduleBoundaryRunnable);
        finishCrossfadeImmediately();
      }
    }

    private final class StateReceiver extends BroadcastReceiver {
      final SyncEngine engine;

      StateReceiver(SyncEngine engine) {
        this.engine = engine;
      }

      /**
       * Runs only for the state-changed action; any other or null intent returns before the extras
       * are read.
       */
      @Override
      public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (!java.util.Objects.equals(action, "com.dorvafen.wallsync.ACTION_WALLPAPER_STATE_CHANGED")) {
          return;
        }
        // Without the "immediate" extra the default false lets a changed image crossfade.
        boolean immediate = intent.getBooleanExtra("immediate", false);
        engine.refreshWallpaperState(immediate);
      }
    }

    private void registerStateReceiver() {
      if (receiverRegistered) return;

      IntentFilter filter = new IntentFilter("com.dorvafen.wallsync.ACTION_WALLPAPER_STATE_CHANGED");
      Context applicationContext = getApplicationContext();
      // From API 33 the receiver is registered as not exported, so only broadcasts from this app
      // reach it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        applicationContext.registerReceiver(stateReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
      } else {
        // Below API 33, delivery is restricted to senders holding a permission named after the
        // package name, which this app must itself be granted.
        String permission = applicationContext.getApplicationContext().getPackageName()
            + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        boolean permitted = androidx.core.content.ContextCompat.checkSelfPermission(applicationContext, permission)
                                == PackageManager.PERMISSION_GRANTED;
        // If the package-name permission is not granted, API 29+ retries with the op package name;
        // if neither is granted, an error is logged and receiverRegistered stays false.
        if (!permitted) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permission = applicationContext.getOpPackageName()
                            + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            permitted = androidx.core.content.ContextCompat.checkSelfPermission(applicationContext, permission)
                            == PackageManager.PERMISSION_GRANTED;
            if (!permitted) {
              Logger.error(Texts.concat("Permission ", permission,
                " is required by your application to receive broadcasts, please add it to your manifest"));
              return;
            }
          } else {
            Logger.error(Texts.concat("Permission ", permission,
              " is required by your application to receive broadcasts, please add it to your manifest"));
            return;
          }
        }
        applicationContext.registerReceiver(stateReceiver, filter, permission, null);
      }
      receiverRegistered = true;
    }

    private void unregisterStateReceiver() {
      if (!receiverRegistered) return;

      // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
      // that case is ignored and the flag is cleared anyway.
      try {
        Context applicationContext = getApplicationContext();
        applicationContext.unregisterReceiver(stateReceiver);
      } catch (IllegalArgumentException ignored) {
      }
      receiverRegistered = false;
    }

    /**
     * Reads preferences into a RenderState, updates the note, safe-mode and boundary state, then
     * redraws, clears or starts a decode. forceImmediate asks for a swap without a crossfade.
     */
    void refreshWallpaperState(boolean forceImmediate) {
      // Stored state can't be read while the user is locked; only draw the fallback.
      Context appContext = getApplicationContext();
      if (!WallpaperHelper.isUserUnlocked(appContext)) {
        renderFrame();
        return;
      }

      long systemNow = System.currentTimeMillis();

      SharedPreferences prefs = appContext.getApplicationContext()
          .getSharedPreferences("wallsync_native_state", Context.MODE_PRIVATE);
      
      RenderState state;
      // Safe mode ignores the schedule and the note; a blank or missing safe_mode_path gives a
      // null path, which leads to the backdrop.
      if (prefs.getBoolean("safe_mode_enabled", false)) {
        String safePath = prefs.getString("safe_mode_path", null);
        if (safePath != null && !StringHelper.isBlank(safePath)) {
          File sf = new File(safePath);
          if (!sf.isFile()) safePath = null;
        } else {
          safePath = null;
        }
        
        state = new RenderState(safePath, true, null, false, null);
      } else {
        boolean shouldShowNote = prefs.getBoolean("show_note_overlay", true);
        String rawNote = prefs.getString("active_note", null);
        String note = (rawNote != null && !StringHelper.isBlank(rawNote)) ? rawNote : null;
        // Schedule times are evaluated against the device clock shifted by the stored server
        // offset in milliseconds.
        long now = systemNow + prefs.getLong("server_offset_ms", 0L);
        Long boundaryMs = null;
        String finalPath = null;
        
        String scheduleJson = prefs.getString("schedule_json", null);
        if (scheduleJson != null && !StringHelper.isBlank(scheduleJson)) {
          try {
            JSONObject schedule = new JSONObject(scheduleJson);
            if (schedule.optBoolean("enabled", false)) {
              // Lower-casing with Locale.US lets "Story" or "STORY" pick the day-part schedule;
              // any other mode, or none, uses the interval schedule.
              String wallMode = schedule.optString("mode", "sync").toLowerCase(Locale.US);
              PreferenceEntry entry = wallMode.equals("story") 
                  ? WallpaperHelper.dayPartSchedule(schedule.optJSONObject("story_slots"), now)
                  : WallpaperHelper.intervalSchedule(schedule, now);
              
              // The entry's value is taken as the boundary delay and its key as a wallpaper name
              // to look up. A malformed JSON or a failed cast is caught below and leaves finalPath
              // null.
              if (entry != null) {
                boundaryMs = (Long) entry.value;
                Object scheduledWallpaperName = entry.key;
                if (scheduledWallpaperName != null) {
                  finalPath = WallpaperHelper.findWallpaperFile(appContext, (String) scheduledWallpaperName);
                }
              }
            }
          } catch (Exception ignored) {}
        }

        // With no scheduled file, the stored active wallpaper path is used, but only if it names
        // an existing regular file.
        if (finalPath == null) {
          finalPath = prefs.getString("active_wallpaper_path", null);
          if (finalPath != null && !StringHelper.isBlank(finalPath)) {
            File f = new File(finalPath);
            if (!f.isFile()) finalPath = null;
          } else {
            finalPath = null;
          }
        }
        
        state = new RenderState(finalPath, false, note, shouldShowNote, boundaryMs);
      }

      // Switching into safe mode always swaps at once, even when the caller allowed a crossfade.
      boolean enteringSafeMode = state.safeMode && !currentIsSafeMode;
      boolean safeForce = forceImmediate || enteringSafeMode;
      currentIsSafeMode = state.safeMode;
      currentNote = state.note;
      showNoteOverlay = state.showNote;

      // Re-check the state shortly after the next schedule boundary (at most 6 hours out).
      mainHandler.removeCallbacks(scheduleBoundaryRunnable);
      // boundaryMs is used as a delay from now, plus 250 ms and capped at 6 hours: a 90000 ms
      // boundary posts at 90250 ms, a 30-hour one at 21600000 ms.
      if (isEngineVisible && !state.safeMode && state.boundaryMs != null) {
        long boundaryMs = state.boundaryMs;
        if (boundaryMs > 0L) {
          mainHandler.postDelayed(scheduleBoundaryRunnable, Math.min(boundaryMs + 250L, 6L * 60L * 60L * 1000L));
        }
      }

      String path = state.path;
      // Recorded before decoding so a slower decode of an older path can be recognised and dropped
      // when it finishes.
      requestedPath = path;
      // The same path with its bitmap already loaded, or null with nothing loaded, needs only a
      // redraw.
      if (java.util.Objects.equals(path, currentLoadedPath) && (path == null || currentBitmap != null)) {
        renderFrame();
        return;
      }

      // Clearing is posted, not done inline, so it runs after main-handler posts already queued,
      // such as a decode result.
      if (path == null) {
        mainHandler.post(() -> {
          finishCrossfadeImmediately();
          recycleBitmapSafely(currentBitmap);
          currentBitmap = null;
          currentLoadedPath = null;
          renderFrame();
        });
        return;
      }

      // Decode target: the surface size once known, else the display size.
      int frameW = surfaceWidth > 0    ? surfaceWidth  : getResources().getDisplayMetrics().widthPixels;
      // Both sizes are captured here because the decode runs later on another thread.
      int frameH = surfaceHeight > 0   ? surfaceHeight : getResources().getDisplayMetrics().heightPixels;

      // The single-thread executor decodes requests one at a time in submission order; the bitmap
      // is applied only on the main handler.
      decodeExecutor.execute(() -> {
        Bitmap bitmap = decodeScaledWallpaper(path, frameW, frameH);
        mainHandler.post(() -> {
          // A failed decode or a stale path is discarded and its bitmap recycled; the current
          // frame is redrawn unchanged.
          if (bitmap == null || !path.equals(requestedPath)) {
            recycleBitmapSafely(bitmap);
            renderFrame();
            return;
          }
          applyNewBitmap(bitmap, path, safeForce);
        });
      });
    }

    /**
     * Returns null when the file is missing, unreadable or empty, when its bounds are invalid or
     * above 16384 px, or when both decode attempts fail.
     */
    @Nullable
    private Bitmap decodeScaledWallpaper(String path, int frameW, int frameH) {
      File file = new File(path);
      if (!file.isFile() || !file.canRead() || file.length() == 0L) return null;

      int maxSide = MathUtils.clamp(4096, 256, 4096);
      int minW = MathUtils.clamp(frameW, 256, maxSide);
      // The target size is kept between 256 and maxSide on each side before choosing a sample
      // size.
      int minH = MathUtils.clamp(frameH, 256, maxSide);

      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      // With inJustDecodeBounds only the image size is read; no pixels are allocated.
      BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
      int srcW = bounds.outWidth;
      int srcH = bounds.outHeight;
      if (srcW <= 0 || srcH <= 0 || srcW > 16384 || srcH > 16384) return null;

      // Doubles the sample until the image fits within maxSide and one more halving would drop a
      // side below its target. With a 4096 cap and a 1080x2400 target, an 8000x6000 source fails
      // at 1 (8000 > 4096), then stops at 2 (4000x3000, and 1500 < 2400).
      int sample = 1;
      while (!(srcW / sample <= maxSide && srcH / sample <= maxSide
          && (srcW / (sample * 2) < minW || srcH / (sample * 2) < minH))) {
        sample *= 2;
      }
      int inSample = Math.max(1, sample);

      try {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = inSample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inMutable = false;
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        if (decoded == null) return null;
        return BitmapUtils.downscaleToMax(decoded, maxSide);
      } catch (OutOfMemoryError e) {
        // Retry at lower resolution with a smaller pixel format.
        try {
          // After running out of memory, the retry samples at least twice as coarsely and uses
          // RGB_565, two bytes per pixel instead of four, with a lower size cap.
          BitmapFactory.Options opts = new BitmapFactory.Options();
          opts.inSampleSize = Math.max(2, inSample * 2);
          opts.inPreferredConfig = Bitmap.Config.RGB_565;
          opts.inMutable = false;
          Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
          if (decoded == null) return null;
          return BitmapUtils.downscaleToMax(decoded, Math.min(maxSide, 2048));
        } catch (OutOfMemoryError e2) {
          return null;
        }
      }
    }

    /**
     * A fade needs a visible engine and an image already on screen. Otherwise the new bitmap
     * replaces and recycles the current one.
     */
    private void applyNewBitmap(Bitmap bitmap, String path, boolean immediate) {
      // If a fade was already running, its outgoing bitmap is recycled and the fade restarts from
      // the image that was on screen.
      if (!immediate && isEngineVisible && currentBitmap != null) {
        recycleBitmapSafely(previousBitmap);
        previousBitmap = currentBitmap;
        currentBitmap = bitmap;
        currentLoadedPath = path;
        crossfadeStartMs = SystemClock.uptimeMillis();
        crossfadeActive = true;
        renderFrame();
      } else {
        finishCrossfadeImmediately();
        recycleBitmapSafely(currentBitmap);
        currentBitmap = bitmap;
        currentLoadedPath = path;
        crossfadeActive = false;
        renderFrame();
      }
    }

    /**
     * Draws one frame and, while a fade runs, schedules the next about 16 ms later. Exceptions
     * during drawing are ignored so a bad frame does not end the engine.
     */
    private void renderFrame() {
      SurfaceHolder holder = getSurfaceHolder();
      if (holder == null) return;
      if (surfaceWidth <= 0 || surfaceHeight <= 0) return;

      Canvas canvas = null;
      try {
        try {
          // Tries a hardware-accelerated canvas first and falls back to a software canvas if
          // locking it throws.
          canvas = holder.lockHardwareCanvas();
        } catch (Exception hardwareFailed) {
          canvas = holder.lockCanvas();
        }
        if (canvas == null) return;
        drawWallpaperCanvas(canvas);
      } catch (Exception ignored) {
      } finally {
        if (canvas != null) {
          try { holder.unlockCanvasAndPost(canvas); }
          catch (Exception ignored) {}
        }
      }

      // Removing before posting keeps a single pending frame even when renderFrame is called from
      // several places.
      if (crossfadeActive && isEngineVisible) {
        mainHandler.removeCallbacks(frameRunnable);
        mainHandler.postDelayed(frameRunnable, 16); // 60fps crossfade
      }
    }

    /**
     * Uses the canvas size and reads the bitmaps into locals once, so the whole frame works from
     * one snapshot.
     */
    private void drawWallpaperCanvas(Canvas canvas) {
      int w = canvas.getWidth();
      int h = canvas.getHeight();
      Bitmap current = currentBitmap;
      Bitmap previous = previousBitmap;

      if (current == null || current.isRecycled()) {
        drawNativeObsidianBackdrop(canvas, w, h, currentIsSafeMode);
      } else if (crossfadeActive && previous != null && !previous.isRecycled()) {
        // Progress is elapsed uptime over 420 ms, kept between 0 and 1.
        float progress = (float)(SystemClock.uptimeMillis() - crossfadeStartMs) / (float) crossfadeDurationMs;
        if (progress < 0f) progress = 0f;
        if (progress > 1f) progress = 1f;
        float inv = 1f - progress;
        // Ease-out cubic: at progress 0.5, inv is 0.5, eased is 1 - 0.125 = 0.875, giving the new
        // image an alpha of 223.
        float eased = 1f - (inv * inv * inv);

        bitmapPaint.setAlpha(255);
        BitmapUtils.draw(canvas, previous, w, h, bitmapPaint);
        fadePaint.setAlpha(MathUtils.clamp((int)(255 * eased), 0, 255));
        BitmapUtils.draw(canvas, current, w, h, fadePaint);

        // The last frame is drawn first; clearing the flag here means renderFrame schedules no
        // more frames.
        if (progress >= 1f) finishCrossfadeImmediately();
      } else {
        bitmapPaint.setAlpha(255);
        BitmapUtils.draw(canvas, current, w, h, bitmapPaint);
      }

      // Top scrim.
      canvas.drawRect(0, 0, w, h * 0.23f, scrimPaint);

      // The scrim above covers the top 23% of the height, the same span as its shader gradient.
      String note = currentNote;
      if (!currentIsSafeMode && showNoteOverlay && note != null && !StringHelper.isBlank(note)) {
        drawNoteOverlay(canvas, w, h, note);
      }
    }

    /**
     * Sizes are given in dp and multiplied by density; the card is bottom-anchored at 85.5% of the
     * height and shrinks to fit the widest text line.
     */
    private void drawNoteOverlay(Canvas canvas, int w, int h, String noteText) {
      float density = getResources().getDisplayMetrics().density;
      float padX    = 24f * density;
      float padY    = 11f * density;
      float radius  = 18f * density;
      // Room left after side padding and the corner radius, never below 120 px; at density 3 on a
      // 1080 px width it is 1080 - 144 - 108 = 828.
      int maxWidth = (int) (w - padX * 2f - radius * 2f);
      if (maxWidth < 120) maxWidth = 120;

      noteTextPaint.setTextSize(14.5f * density);
      noteBorderPaint.setStrokeWidth(1.0f * density);

      // The text is centred within maxWidth, limited to two lines and ellipsized at the end.
      StaticLayout layout = StaticLayout.Builder.obtain(
          noteText, 0, noteText.length(), noteTextPaint, maxWidth)
              .setAlignment(Layout.Alignment.ALIGN_CENTER)
              .setLineSpacing(2f * density, 1.05f)
              .setMaxLines(2)
              .setEllipsize(TextUtils.TruncateAt.END)
              .setIncludePad(false)
              .build();

      float maxLineWidth = 0f;
      int lines = layout.getLineCount();
      for (int i = 0; i < lines; i++) {
        maxLineWidth = Math.max(maxLineWidth, layout.getLineWidth(i));
      }

      // Box width is the widest line plus the two corner radii, so short notes get a narrow card.
      float boxWidth  = Math.min(maxWidth, maxLineWidth) + radius * 2f;
      float boxHeight = layout.getHeight() + padY * 2f;
      float left   = (w - boxWidth) * 0.5f;
      float bottom = h * 0.855f;
      float top    = bottom - boxHeight;

      RectF box = new RectF(left, top, left + boxWidth, bottom);
      canvas.drawRoundRect(box, radius, radius, noteBgPaint);
      canvas.drawRoundRect(box, radius, radius, noteBorderPaint);

      canvas.save();
      // Shifts left by half of the unused layout width so the centred text sits inside the
      // narrower box. With maxWidth 828, a 400 px line and radius 54 on a 1080 px width: left is
      // 286, x is 286 + 54 - 214 = 126, and the line starts at 340, which is left plus radius.
      canvas.translate(left + radius - (maxWidth - Math.min(maxWidth, maxLineWidth)) * 0.5f,
                       top  + padY);
      layout.draw(canvas);
      canvas.restore();
    }

    /**
     * Builds a new Paint and diagonal gradient on each call; safe mode gets a separate palette.
     */
    private void drawNativeObsidianBackdrop(Canvas canvas, int w, int h, boolean safeMode) {
      Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
      fill.setShader(new LinearGradient(0, 0, w, h,
          safeMode
              ? new int[]{0xFF070910, 0xFF0F172A, 0xFF111827}
              : new int[]{0xFF0A0817, 0xFF1A103D, 0xFF0D1426},
          new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
      canvas.drawRect(0, 0, w, h, fill);

      // Accent rings.
      float cx = w * 0.5f;
      float cy = h * 0.44f;
      // Rings scale with the shorter side. On 1080x2400 the radii are 302.4 and 453.6 px and the
      // stroke is max(1.5, 2.7) = 2.7 px.
      float rr = Math.min(w, h);
      fallbackAccentPaint.setStrokeWidth(Math.max(1.5f, rr * 0.0025f));
      canvas.drawCircle(cx, cy, rr * 0.28f, fallbackAccentPaint);
      canvas.drawCircle(cx, cy, rr * 0.42f, fallbackAccentPaint);
    }

    /**
     * Vertical gradient from darker to clear, spanning the top 23% of the surface (552 px on a
     * 2400 px height). It is skipped until the height is known.
     */
    private void updateScrimShader() {
      if (surfaceHeight <= 0) return;
      scrimPaint.setShader(new LinearGradient(
          0, 0, 0, surfaceHeight * 0.23f,
          new int[]{0x73000000, 0x2E000000, 0x00000000},
          new float[]{0f, 0.55f, 1f},
          Shader.TileMode.CLAMP));
    }

    /**
     * Ends any fade and frees the outgoing bitmap; it is safe to call when no fade is running.
     */
    private void finishCrossfadeImmediately() {
      crossfadeActive = false;
      recycleBitmapSafely(previousBitmap);
      previousBitmap = null;
    }

    /**
     * Accepts null and already-recycled bitmaps, so callers can pass any field without checking
     * first.
     */
    private void recycleBitmapSafely(@Nullable Bitmap b) {
      if (b != null && !b.isRecycled()) b.recycle();
    }
  }
}
