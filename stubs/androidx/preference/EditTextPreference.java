// Stand-in for androidx.preference's EditTextPreference (the served AAR can't load without R classes made by Android's Gradle plugin).
package androidx.preference;

import android.content.Context;

public class EditTextPreference extends Preference {
    public EditTextPreference(Context context) {
        super(context);
    }
}
