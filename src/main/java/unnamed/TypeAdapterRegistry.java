package unnamed;

import java.util.Date;
import java.util.HashMap;

// A registry mapping classes to encoders.
// String, Boolean and Date come with built-in value writers.

public final class TypeAdapterRegistry implements EncoderRegistry {

    public static final FallbackEncoder defaultFallbackEncoder = new FallbackEncoder(0);
    public static final ValueWriter stringAdapter = new ValueWriter(0);
    public static final ValueWriter booleanAdapter = new ValueWriter(1);
    public static final DateWriter dateAdapter = new DateWriter();

    public final HashMap encoders;
    public final HashMap valueWriters;

    public final FallbackEncoder fallbackEncoder;
    public boolean nullsEnabled;

    public TypeAdapterRegistry() {
        this.encoders = new HashMap();
        this.valueWriters = new HashMap();
        // Used for classes that have neither an encoder nor a value writer.
        this.fallbackEncoder = defaultFallbackEncoder;
        // Nulls are off until enabled.
        this.nullsEnabled = false;

        // Register the built-in value writers for String, Boolean and Date.
        this.valueWriters.put(String.class, stringAdapter);
        // Each class keeps at most one of the two: a value writer or an encoder. Adding either one
        // removes the other.
        this.encoders.remove(String.class);
        this.valueWriters.put(Boolean.class, booleanAdapter);
        this.encoders.remove(Boolean.class);
        this.valueWriters.put(Date.class, dateAdapter);
        this.encoders.remove(Date.class);
    }

    // Registers an encoder for the given class, replacing any value writer for it.
    public final EncoderRegistry register(Class cls, TypeEncoder encoder) {
        this.encoders.put(cls, encoder);
        this.valueWriters.remove(cls);
        return this;
    }

}
