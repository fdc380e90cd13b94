package unnamed;

// A dependency's type together with the qualifier that tells same-typed ones apart.
public class QualifiedKey {
    public final Class qualifier;
    public final Class type;

    public QualifiedKey(Class qualifier, Class type) {
        this.qualifier = qualifier;
        this.type = type;
    }
}
