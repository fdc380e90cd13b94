package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class UpdaterAtomicHelper extends AtomicOperations {
    // Compare-and-set and lazy-set operations backed by AtomicReferenceFieldUpdater
    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater waiterUpdater;
    public final AtomicReferenceFieldUpdater signalUpdater;
    public final AtomicReferenceFieldUpdater valueUpdater;

    public UpdaterAtomicHelper(
            AtomicReferenceFieldUpdater threadUpdater,
            AtomicReferenceFieldUpdater nextUpdater,
            AtomicReferenceFieldUpdater waiterUpdater,
            AtomicReferenceFieldUpdater signalUpdater,
            AtomicReferenceFieldUpdater valueUpdater)
    {
        super(0);
        this.threadUpdater = threadUpdater;
        this.nextUpdater = nextUpdater;
        this.waiterUpdater = waiterUpdater;
        this.signalUpdater = signalUpdater;
        this.valueUpdater = valueUpdater;
    }

    @Override
    public final boolean casWaiter(Node node, Waiter expected, Waiter update) {
        // Atomically sets the field of waiterUpdater to `update` if its value equals `expected`;
        // retries while the value still equals `expected`
        while (true) {
            if (this.waiterUpdater.compareAndSet(node, expected, update)) {
                return true;
            }
            // Retry only while the field still holds the expected value; any other value means
            // another thread changed it, so report failure.
            if (this.waiterUpdater.get(node) != expected) {
                return false;
            }
        }
    }

    @Override
    public final boolean casValue(Node node, Object expected, Object update) {
        // Atomically sets the field of valueUpdater to `update` if its value equals `expected`
        while (true) {
            if (this.valueUpdater.compareAndSet(node, expected, update)) {
                return true;
            }
            // Retry only while the field still holds the expected value; any other value means
            // another thread changed it, so report failure.
            if (this.valueUpdater.get(node) != expected) {
                return false;
            }
        }
    }

    @Override
    public final boolean casSignal(Node node, Signal expected, Signal update) {
        while (true) {
            // Atomically sets the field of signalUpdater to `update` if its value equals `expected`
            if (this.signalUpdater.compareAndSet(node, expected, update)) {
                return true;
            }
            // Retry only while the field still holds the expected value; any other value means
            // another thread changed it, so report failure.
            if (signalUpdater.get(node) != expected) {
                return false;
            }
        }
    }

    @Override
    public final void setNext(Waiter waiter, Waiter next) {
        // Lazily sets the field to the new value
        this.nextUpdater.lazySet(waiter, next);
    }

    @Override
    public final void setThread(Waiter waiter, Thread thread) {
        // Lazily sets the field to the new value
        this.threadUpdater.lazySet(waiter, thread);
    }
}
