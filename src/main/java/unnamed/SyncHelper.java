package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.service.quicksettings.TileService;

import androidx.work.Data;

import com.dorvafen.wallsync.SafeModeTileService;

public final class SyncHelper {
    // WorkManager's own size check: building the data throws when it is over its limit.
    public static void validateData(Data data) {
        new Data.Builder().putAll(data).build();
    }

    // Asks the system to refresh the safe-mode tile; a failure is ignored.
    public static void notifyStateChanged(Context context) {
        try {
            TileService.requestListeningState(context.getApplicationContext(),
                    new ComponentName(context.getApplicationContext(), SafeModeTileService.class));
        } catch (Exception ignored) {
        }
    }
}
