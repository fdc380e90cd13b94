package unnamed;

// An encoder registered for a class.
public interface TypeEncoder {
}
