/*
 * Tracks whether one observer is active and keeps the owner's activeCount in step, counting each
 * real transition once and calling the owner's dispatchValue when the observer becomes enabled.
 */
package unnamed;

public final class ReentrantToggle {
    public boolean enabled;
    public final ObservableState owner;
    public int sequence;
    public final MutationGuard node;

    public ReentrantToggle(ObservableState owner, MutationGuard node) {
        this.owner = owner;
        this.sequence = -1;
        this.node = node;
    }

    public final void setEnabled(boolean value) {
        // Repeated calls with the same value return early, so activeCount moves by exactly one per
        // transition.
        if (value == this.enabled) {
            return;
        }
        this.enabled = value;
        int delta = value ? 1 : -1;
        ObservableState owner = this.owner;
        int previous = owner.activeCount;
        owner.activeCount = delta + previous;
        // The changingActiveState flag keeps nested calls out of this loop; the outer call loops
        // until the count stops changing, and the flag is cleared even if the loop throws.
        if (!owner.changingActiveState) {
            owner.changingActiveState = true;
            // Re-read the count until it stops changing.
            while (true) {
                try {
                    int current = owner.activeCount;
                    if (previous == current) {
                        break;
                    } else {
                        previous = current;
                    }
                } catch (Throwable th) {
                    owner.changingActiveState = false;
                    throw th;
                }
            }
            owner.changingActiveState = false;
        }
        if (this.enabled) {
            owner.dispatchValue(this);
        }
    }
}
