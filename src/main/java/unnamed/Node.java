package unnamed;

// The fields AtomicOperations changes atomically.
public final class Node {
    public volatile Waiter waiter;
    public volatile Object value;
    public volatile Signal signal;
}
