package unnamed;

// Encoder for classes that have neither an encoder nor a value writer.
public final class FallbackEncoder implements TypeEncoder {
    public final int kind;

    public FallbackEncoder(int kind) {
        this.kind = kind;
    }
}
