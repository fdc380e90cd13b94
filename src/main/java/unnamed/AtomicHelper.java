package unnamed;

public final class AtomicHelper {
    /**
     * Makes an instance through the class's no-argument constructor.
     */
    public static ScreenModel newInstance(Class cls) {
        try {
            return (ScreenModel) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + cls, e);
        }
    }
}
