package unnamed;

// Takes encoders per class; register returns the registry for chained calls.
public interface EncoderRegistry {
    EncoderRegistry register(Class cls, TypeEncoder encoder);
}
