package unnamed;

// Runs its initializer on the first lookup and keeps the result, null included.
public final class CacheHandle {
    private LazyInitializer initializer;
    private Object value;

    public CacheHandle(LazyInitializer initializer) {
        this.initializer = initializer;
    }

    public synchronized Object lookup() {
        if (initializer != null) {
            value = initializer.invoke();
            initializer = null;
        }
        return value;
    }
}
