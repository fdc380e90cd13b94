// Stand-in for androidx.preference's Preference (the served AAR can't load without R classes made by Android's Gradle plugin).
package androidx.preference;

import android.content.Context;

public class Preference {
    private final Context context;

    public Preference(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
