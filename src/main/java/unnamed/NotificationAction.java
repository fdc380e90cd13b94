package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

import com.dorvafen.wallsync.R;

public final class NotificationAction {
    // Resource id of the icon, read when the icon is a resource
    public int iconResId;

    public IconCompat icon;

    public final CharSequence title;
    public final PendingIntent actionIntent;
    public final Bundle extras;

    public final boolean mAllowGeneratedReplies;

    public boolean showsUserInterface = true;

    public NotificationAction(String title, PendingIntent intent) {
        // Every action gets this same drawable, whatever title or intent is passed.
        IconCompat actionIcon = IconCompat.createWithResource(null, "", R.drawable.common_full_open_on_phone);

        Bundle bundle = new Bundle();
        this.icon = actionIcon;
        // The resource id is read only for resource icons; otherwise iconResId stays 0.
        if(actionIcon != null && actionIcon.getType() == IconCompat.TYPE_RESOURCE)
            this.iconResId = actionIcon.getResId();
        this.title = StringHelper.orEmpty(title);
        this.actionIntent = intent;
        this.extras = bundle;
        this.mAllowGeneratedReplies = true;
        this.showsUserInterface = true;
    }
}
