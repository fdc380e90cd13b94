/*
 * Fetches a buffer for a length and type from BufferStore; a buffer that is not fixed is grown to
 * double its capacity, or to 10 when the capacity is 0, and then stored back under the same length
 * and type.
 */
package unnamed;

public final class ArrayPool {
    public static Buffer obtainArray(long length, Object type) {
        Buffer buffer = (Buffer) BufferStore.store.get(length, type);
        if (!((GrowableBuffer) buffer).fixed) {
            int capacity = ((GrowableBuffer) buffer).capacity;
            buffer = ((GrowableBuffer) buffer).grow(capacity != 0 ? capacity * 2 : 10);
            BufferStore.put(length, type, buffer);
        }
        return buffer;
    }
}
