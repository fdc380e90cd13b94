package unnamed;

// Built-in value writer: kind 0 writes a String, kind 1 a Boolean.
public final class ValueWriter {
    public final int kind;

    public ValueWriter(int kind) {
        this.kind = kind;
    }
}
