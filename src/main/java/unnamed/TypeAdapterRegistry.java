package unnamed;

import java.util.Date;
import java.util.HashMap;

// A registry mapping classes to encoders.
// String, Boolean and Date come with built-in value writers.

public final class TypeAdapterRegistry implements EncoderRegistry {

    public static final FallbackEncoder objectFactory = new FallbackEncoder(0);
    public static final ValueWriter stringAdapter = new ValueWriter(0);
    public static final ValueWriter booleanAdapter = new ValueWriter(1);
    public static final DateWriter dateAdapter = new DateWriter();

    public final HashMap serializers;
    public final HashMap factories;

    public final FallbackEncoder defaultFactory;
    public boolean nullsEnabled;

    public TypeAdapterRegistry() {
        this.serializers = new HashMap();
        this.factories = new HashMap();
        // Used for classes that have neither an encoder nor a value writer.
        this.defaultFactory = objectFactory;
        // Nulls are off until enabled.
        this.nullsEnabled = false;

        // Register the built-in value writers for String, Boolean and Date.
        this.factories.put(String.class, stringAdapter);
        // Each class keeps at most one of the two: a value writer or an encoder. Adding either one
        // removes the other.
        this.serializers.remove(String.class);
        this.factories.put(Boolean.class, booleanAdapter);
        this.serializers.remove(Boolean.class);
        this.factories.put(Date.class, dateAdapter);
        this.serializers.remove(Date.class);
    }

    // Registers an encoder for the given class, replacing any value writer for it.
    public final EncoderRegistry register(Class cls, TypeEncoder encoder) {
        this.serializers.put(cls, encoder);
        this.factories.remove(cls);
        return this;
    }

}
