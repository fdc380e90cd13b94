package unnamed;

// The entry at one slot of an ArrayHashMap, as MapIterator yields it.
public final class EntryRef {
    public final ArrayHashMap map;
    public final int index;

    public EntryRef(ArrayHashMap map, int index) {
        this.map = map;
        this.index = index;
    }
}
