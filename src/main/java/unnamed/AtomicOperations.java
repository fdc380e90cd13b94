package unnamed;

// Compare-and-set and lazy-set operations on the fields of Node and Waiter.
public abstract class AtomicOperations {
    public final int kind;

    public AtomicOperations(int kind) {
        this.kind = kind;
    }

    public abstract boolean casWaiter(Node node, Waiter signal, Waiter expected);

    public abstract boolean casListener(Node node, Object signal, Object expected);

    public abstract boolean casSignal(Node node, Signal signal, Signal expected);

    public abstract void setNext(Waiter waiter, Waiter expected);

    public abstract void setThread(Waiter waiter, Thread expected);
}
