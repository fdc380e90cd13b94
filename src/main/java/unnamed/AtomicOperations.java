/*
 * Atomic updates on Node's waiter, value and signal fields and on a Waiter's links. kind is a
 * plain int given to the constructor, and each subclass supplies all five operations.
 */
package unnamed;

// Compare-and-set and lazy-set operations on the fields of Node and Waiter.
public abstract class AtomicOperations {
    public final int kind;

    public AtomicOperations(int kind) {
        this.kind = kind;
    }

    public abstract boolean casWaiter(Node node, Waiter expected, Waiter update);

    public abstract boolean casValue(Node node, Object expected, Object update);

    public abstract boolean casSignal(Node node, Signal expected, Signal update);

    public abstract void setNext(Waiter waiter, Waiter next);

    public abstract void setThread(Waiter waiter, Thread thread);
}
