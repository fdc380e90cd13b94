package unnamed;

import android.content.Intent;

// The notification data carried by an Intent.
public class NotificationPayload {
    public final Intent intent;

    public NotificationPayload(Intent intent) {
        this.intent = intent;
    }
}
