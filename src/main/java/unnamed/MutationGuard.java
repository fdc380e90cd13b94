package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

// Holds the flag that Preferences checks before a change; a ReentrantToggle receives its owner's value here.
public final class MutationGuard {
    public final AtomicBoolean mutating;

    public MutationGuard(boolean mutating) {
        this.mutating = new AtomicBoolean(mutating);
    }
}
