/*
 * Tests MapIterator over an ArrayHashMap in its three modes as shown by the results: 1 yields
 * keys, 2 yields values and 0 yields EntryRef objects. They cover removal, reading what remains
 * and the fail-fast check after the map changes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import org.junit.Test;

public class MapIteratorTest {
    /**
     * Collects whatever the iterator has left, in order.
     */
    static List<Object> drain(MapIterator it) {
        List<Object> out = new ArrayList<>();
        it.forEachRemaining(out::add);
        return out;
    }

    @Test
    public void yieldsRemovesAndFailsFast() {
        ArrayHashMap map = new ArrayHashMap();
        for (int i = 0; i < 10; i++) map.put("k" + i, i);
        MapIterator keys = new MapIterator(map, 1);
        keys.next();
        // Removes k0; a second remove with no next call in between must throw.
        keys.remove();
        assertThrows(IllegalStateException.class, keys::remove);
        keys.next();
        keys.next();
        // Removes k2, so k3 to k9 remain.
        keys.remove();
        assertEquals(List.of("k3", "k4", "k5", "k6", "k7", "k8", "k9"), drain(keys));
        // A new value iterator skips the removed values 0 and 2.
        assertEquals(List.of(1, 3, 4, 5, 6, 7, 8, 9), drain(new MapIterator(map, 2)));
        EntryRef e = (EntryRef) new MapIterator(map, 0).next();
        // The entry's index points into the map's key array, where k1 is now the first live key.
        assertEquals("k1", map.keys[e.index]);

        MapIterator values = new MapIterator(map, 2);
        // A put after the iterator was created makes its next call throw.
        map.put("k10", 10);
        assertThrows(ConcurrentModificationException.class, values::next);
    }
}
