package unnamed;

import java.util.Objects;

// A dependency's type together with the qualifier that tells same-typed ones apart: keys with the same qualifier and type are equal.
public class QualifiedKey {
    public final Class qualifier;
    public final Class type;

    public QualifiedKey(Class qualifier, Class type) {
        this.qualifier = qualifier;
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof QualifiedKey && Objects.equals(qualifier, ((QualifiedKey) other).qualifier)
                && Objects.equals(type, ((QualifiedKey) other).type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(qualifier, type);
    }
}
