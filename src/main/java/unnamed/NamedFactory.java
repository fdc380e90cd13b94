package unnamed;

// The factory of a named component: wraps the original component.
public class NamedFactory {
    public final String name;
    public final int kind;
    public final RegisteredComponent component;

    public NamedFactory(String name, int kind, RegisteredComponent component) {
        this.name = name;
        this.kind = kind;
        this.component = component;
    }
}
