package unnamed;

// Gives the dependency registered under a key.
public interface DependencyLookup {
    Object get(QualifiedKey key);
}
