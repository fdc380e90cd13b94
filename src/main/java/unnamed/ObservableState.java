package unnamed;

// A value with a version, delivered to its ReentrantToggles; activeCount counts the enabled ones.
public final class ObservableState {
    public int activeCount;
    public boolean changingActiveState;
    public boolean value;
    public int version = -1;

    public void setValue(boolean value) {
        this.value = value;
        this.version++;
    }

    // Delivers the value into the toggle's node once per version.
    public void dispatchValue(ReentrantToggle toggle) {
        if (toggle.sequence >= this.version) {
            return;
        }
        toggle.sequence = this.version;
        toggle.node.mutating.set(this.value);
    }
}
