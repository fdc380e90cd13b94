package unnamed;

import java.util.concurrent.ConcurrentHashMap;

// Base of generated message classes: each registers its default instance, which answers
// numbered methods (method 3 gives its MessageSchemaInfo).
public abstract class LiteMessage {
    private static final ConcurrentHashMap<Class<?>, LiteMessage> defaultInstances = new ConcurrentHashMap<>();

    // Generated classes call this from their static initializer.
    protected static void registerDefaultInstance(Class<? extends LiteMessage> cls, LiteMessage instance) {
        defaultInstances.put(cls, instance);
    }

    public static LiteMessage defaultInstanceOf(Class<? extends LiteMessage> cls) throws ClassNotFoundException {
        LiteMessage instance = defaultInstances.get(cls);
        if (instance == null) {
            // Initializing the class runs its static initializer, which registers the instance.
            Class.forName(cls.getName(), true, cls.getClassLoader());
            instance = defaultInstances.get(cls);
        }
        return instance;
    }

    public abstract Object runMethod(int method);
}
