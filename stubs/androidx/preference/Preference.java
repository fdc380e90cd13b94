// Stand-in for androidx.preference's Preference (the served AAR can't load without R classes made by Android's Gradle plugin).
package androidx.preference;

import android.content.Context;

public class Preference {
    public Context c;

    public Preference(Context context) {
        c = context;
    }
}
