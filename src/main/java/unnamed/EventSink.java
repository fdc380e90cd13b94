package unnamed;

// Told when an item is bound.
public interface EventSink {
    void onItemBound(int i, Object obj);
}
