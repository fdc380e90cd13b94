/*
 * One static map stands behind every call: a key is the list of length and type, so equal pairs
 * reach the same buffer and a later put replaces it.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashMap;

// Buffers stored by length and type, for ArrayPool.
public final class BufferStore {
    public static final BufferStore store = new BufferStore();
    private final HashMap buffers = new HashMap();

    public Object get(long length, Object type) {
        return this.buffers.get(Arrays.asList(length, type));
    }

    public static void put(long length, Object type, Buffer buffer) {
        store.buffers.put(Arrays.asList(length, type), buffer);
    }
}
