package unnamed;

import androidx.preference.Preference;

// Gives the summary shown for a preference.
public interface PreferenceSummarizer {
    CharSequence getSummary(Preference preference);
}
