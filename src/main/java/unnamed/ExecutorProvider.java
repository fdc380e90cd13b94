package unnamed;

// Provides a coroutine dispatcher from the executors in a lookup.
public interface ExecutorProvider {
    Object provideExecutor(DependencyLookup container);
}
