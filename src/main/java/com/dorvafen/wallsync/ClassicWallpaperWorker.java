package com.dorvafen.wallsync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Worker class named as the target of every schedule_tick request built in this package.
 */
public final class ClassicWallpaperWorker extends Worker {
  public ClassicWallpaperWorker(
        @NonNull Context context,
        @NonNull WorkerParameters params) {
    super(context, params);
  }
}
