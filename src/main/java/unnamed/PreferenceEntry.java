package unnamed;

// A key with its value: a map entry, or a schedule's wallpaper id with its delay.
public final class PreferenceEntry {
    public final Object key;
    public final Object value;

    public PreferenceEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
