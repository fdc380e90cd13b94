// Stand-in for androidx.preference's EditTextPreference (the served AAR can't load without R classes made by Android's Gradle plugin).
package androidx.preference;

import android.content.Context;

public class EditTextPreference extends Preference {
    private String text;

    public EditTextPreference(Context context) {
        super(context);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
