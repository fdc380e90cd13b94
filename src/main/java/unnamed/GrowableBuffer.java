package unnamed;

// A buffer of a given capacity; a fixed one is never grown.
public final class GrowableBuffer implements Buffer {
    public final int capacity;
    public final boolean fixed;

    public GrowableBuffer(int capacity, boolean fixed) {
        this.capacity = capacity;
        this.fixed = fixed;
    }

    public GrowableBuffer grow(int capacity) {
        return new GrowableBuffer(capacity, false);
    }
}
