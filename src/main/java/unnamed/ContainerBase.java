package unnamed;

// Base of the classes that host a manager's children.
public abstract class ContainerBase {
}
