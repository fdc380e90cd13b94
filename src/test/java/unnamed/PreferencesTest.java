/*
 * Tests that Preferences keeps its own copies of byte arrays on set, get and toMap, returns sets
 * that cannot be modified, and prints one entry per line. Setting null removes a key, and equality
 * and hash codes compare byte contents rather than array identity.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import org.junit.Test;

public class PreferencesTest {
    @Test
    public void storesCopiesComparesAndLists() {
        Preferences p = new Preferences(false);
        PreferenceKey b = new PreferenceKey("b");
        byte[] bytes = {1, 2};
        p.set(b, bytes);
        // Changing the caller's array, the array from get and the array from toMap must all leave
        // the stored bytes at {1, 2}.
        bytes[0] = 9;
        ((byte[]) p.get(b))[1] = 9;
        ((byte[]) p.toMap().get(b))[1] = 9;
        assertArrayEquals(new byte[] {1, 2}, (byte[]) p.get(new PreferenceKey("b")));
        p.set(new PreferenceKey("s"), Collections.singleton("x"));
        assertThrows(UnsupportedOperationException.class,
                () -> ((Set) p.get(new PreferenceKey("s"))).add("y"));
        // The printed byte array shows its identity hash, so replaceFirst swaps that text for its
        // contents before comparing.
        assertEquals("{\nb = [1, 2],\ns = [x]\n}",
                p.toString().replaceFirst("\\[B@\\w+", "[1, 2]"));
        // Setting null removes "s", which leaves only "b" in the map.
        p.set(new PreferenceKey("s"), null);
        Map m = p.toMap();
        assertEquals(1, m.size());

        Preferences q = new Preferences(false);
        q.set(new PreferenceKey("b"), new byte[] {1, 2});
        // Equal even though the arrays and key objects are different instances, because the
        // contents match.
        assertEquals(p, q);
        assertEquals(p.hashCode(), q.hashCode());
        q.set(b, new byte[] {1, 3});
        assertNotEquals(p, q);
    }
}
