package unnamed;

// A waiting thread in a list of waiters.
public final class Waiter {
    public volatile Thread thread;
    public volatile Waiter next;
}
