/*
 * Walks the slots of an ArrayHashMap in index order and returns an entry reference, a key or a
 * value, depending on kind (0, 1, anything else). The cursor always rests on the next occupied
 * slot, meaning one whose presence value is non-negative, so hasNext only compares it with the
 * map's length. Every next and remove call checks the map's modCount against the iterator's copy.
 * remove deletes through the map and then refreshes that copy.
 */
package unnamed;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MapIterator implements Iterator {
    public int cursor;
    public int expectedModCount;
    public final int kind;
    public int lastReturned;
    public final ArrayHashMap map;

    public MapIterator(ArrayHashMap map, int kind) {
        this.kind = kind;
        this.map = map;
        // -1 means nothing may be removed yet; next sets it to the returned slot and remove resets
        // it.
        this.lastReturned = -1;
        this.expectedModCount = map.modCount;
        // Moves the cursor to the first occupied slot so hasNext is already correct before the
        // first next; on an empty map it ends at length.
        skipEmptySlots();
    }

    public final void checkForComodification() {
        if (this.map.modCount != this.expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }

    public final void skipEmptySlots() {
        while (true) {
            int cursor = this.cursor;
            ArrayHashMap map = this.map;
            // Stops at length or at the first slot whose presence value is at least 0; e.g. with
            // presence [-1, -1, 3] and length 3, a cursor at 0 advances to 2.
            if (cursor >= map.length || map.presence[cursor] >= 0) {
                return;
            } else {
                this.cursor = cursor + 1;
            }
        }
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.cursor < this.map.length;
    }

    @Override // java.util.Iterator
    public final Object next() {
        switch (this.kind) {
            case 0: {
                checkForComodification();
                int index = this.cursor;
                ArrayHashMap map = this.map;
                if (index >= map.length) {
                    throw new NoSuchElementException();
                }
                this.cursor = index + 1;
                this.lastReturned = index;
                EntryRef entry = new EntryRef(map, index);
                skipEmptySlots();
                return entry;
            }
            case 1: {
                checkForComodification();
                int index = this.cursor;
                ArrayHashMap map = this.map;
                if (index >= map.length) {
                    throw new NoSuchElementException();
                }
                this.cursor = index + 1;
                this.lastReturned = index;
                Object value = map.keys[this.lastReturned];
                skipEmptySlots();
                return value;
            }
            default: {
                checkForComodification();
                int index = this.cursor;
                ArrayHashMap map = this.map;
                if (index >= map.length) {
                    throw new NoSuchElementException();
                }
                this.cursor = index + 1;
                this.lastReturned = index;
                Object[] values = map.values;
                Object value = values[this.lastReturned];
                skipEmptySlots();
                return value;
            }
        }
    }

    @Override // java.util.Iterator
    public final void remove() {
        checkForComodification();
        if (this.lastReturned == -1) {
            Logger.illegalState("Call next() before removing element from the iterator.");
            return;
        }
        ArrayHashMap map = this.map;
        map.checkIsMutable();
        // The cursor already sits past the removed slot, so iteration continues from the next
        // occupied one.
        map.removeEntryAt(this.lastReturned);
        this.lastReturned = -1;
        // Resyncing expectedModCount lets this iterator's own removal pass the next check, while
        // changes made through other paths still throw.
        this.expectedModCount = map.modCount;
    }
}
