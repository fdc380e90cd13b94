package unnamed;

// A buffer kept in BufferStore and handed out by ArrayPool.
public interface Buffer {
}
