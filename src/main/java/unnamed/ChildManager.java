package unnamed;

// Manager of the children a host holds.
public final class ChildManager {
}
