package unnamed;

// Describes a class by its Java class.
public class ClassDescriptor {
    public final Class javaClass;

    public ClassDescriptor(Class javaClass) {
        this.javaClass = javaClass;
    }
}
