package unnamed;

import java.util.Arrays;
import java.util.Objects;

/**
 * A map kept in parallel arrays, walked by MapIterator. Slots up to length are used; a removed
 * slot keeps its place with a negative presence value. modCount counts structural changes.
 */
public final class ArrayHashMap {
    public Object[] keys = new Object[8];
    public Object[] values = new Object[8];
    public int[] presence = new int[8];
    public int length;
    public int modCount;
    public boolean readOnly;

    public void checkIsMutable() {
        if (this.readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    public void put(Object key, Object value) {
        checkIsMutable();
        for (int i = 0; i < this.length; i++) {
            if (this.presence[i] >= 0 && Objects.equals(this.keys[i], key)) {
                this.values[i] = value;
                return;
            }
        }
        if (this.length == this.keys.length) {
            int capacity = this.length * 2;
            this.keys = Arrays.copyOf(this.keys, capacity);
            this.values = Arrays.copyOf(this.values, capacity);
            this.presence = Arrays.copyOf(this.presence, capacity);
        }
        this.keys[this.length] = key;
        this.values[this.length] = value;
        this.presence[this.length] = 0;
        this.length++;
        this.modCount++;
    }

    public void removeEntryAt(int index) {
        this.keys[index] = null;
        this.values[index] = null;
        this.presence[index] = -1;
        this.modCount++;
    }
}
