package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class UpdaterAtomicHelper extends AtomicOperations {
    // Compare-and-set and lazy-set operations backed by AtomicReferenceFieldUpdater
    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater stateUpdater;
    public final AtomicReferenceFieldUpdater listenerUpdater;
    public final AtomicReferenceFieldUpdater signalUpdater;

    public UpdaterAtomicHelper(
            AtomicReferenceFieldUpdater threadUpdater_,
            AtomicReferenceFieldUpdater nextUpdater_,
            AtomicReferenceFieldUpdater stateUpdater_,
            AtomicReferenceFieldUpdater listenerUpdater_,
            AtomicReferenceFieldUpdater signalUpdater_)
    {
        super(0);
        this.threadUpdater = threadUpdater_;
        this.nextUpdater = nextUpdater_;
        this.stateUpdater = stateUpdater_;
        this.listenerUpdater = listenerUpdater_;
        this.signalUpdater = signalUpdater_;
    }

    @Override
    public final boolean casWaiter(Node node, Waiter signal, Waiter expected) {
        // Atomically sets the field of stateUpdater to `expected` if its value equals `signal`;
        // retries while the value still equals `signal`
        while (true) {
            if (this.stateUpdater.compareAndSet(node, signal, expected)) {
                return true;
            }
            // Retry only while the field still holds the expected value; any other value means
            // another thread changed it, so report failure.
            if (this.stateUpdater.get(node) != signal) {
                return false;
            }
        }
    }

    @Override
    public final boolean casListener(Node node, Object signal, Object expected) {
        // Atomically sets the field of signalUpdater to `expected` if its value equals `signal`
        while (true) {
            if (this.signalUpdater.compareAndSet(node, signal, expected)) {
                return true;
            }
            // Retry only while the field still holds the expected value; any other value means
            // another thread changed it, so report failure.
            if (this.signalUpdater.get(node) != signal) {
                return false;
            }
        }
    }

    @Override
    public final boolean casSignal(Node node, Signal signal, Signal expected) {
        while (true) {
            // Atomically sets the field of listenerUpdater to `expected` if its value equals `signal`
            if (this.listenerUpdater.compareAndSet(node, signal, expected)) {
                return true;
            }
            // Retry only while the field still holds the expected value; any other value means
            // another thread changed it, so report failure.
            if (listenerUpdater.get(node) != signal) {
                return false;
            }
        }
    }

    @Override
    public final void setNext(Waiter waiter, Waiter expected) {
        // Lazily sets the field to the new value
        this.nextUpdater.lazySet(waiter, expected);
    }

    @Override
    public final void setThread(Waiter waiter, Thread expected) {
        // Lazily sets the field to the new value
        this.threadUpdater.lazySet(waiter, expected);
    }
}
