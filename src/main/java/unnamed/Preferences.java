/*
 * Stores preference values in an insertion-ordered map, with a MutationGuard flag that set checks
 * before each change. Byte arrays are copied both when stored and when read, and sets are stored
 * wrapped as unmodifiable, so callers never get the stored array back. toMap gives an unmodifiable
 * snapshot, while equals and hashCode treat byte arrays by content.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Preferences {
    public final LinkedHashMap entries;
    public final MutationGuard mutationGuard;

    /**
     * The given map is kept as is, so later changes made to it through other references show up
     * here.
     */
    public Preferences(LinkedHashMap preferencesMap, boolean mutating) {
        this.entries = preferencesMap;
        this.mutationGuard = new MutationGuard(mutating);
    }

    public Preferences(boolean mutating) {
        this(new LinkedHashMap(), mutating);
    }

    public final Map toMap() {
        Iterable entrySet = this.entries.entrySet();
        // Sizes the copy from MathUtils.mapCapacity of the entry count, but never below 16.
        int capacity = MathUtils.mapCapacity(Iterables.count(entrySet));
        Map copy = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        Iterator iterator = entrySet.iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            PreferenceEntry pair;
            // Byte arrays are copied so the snapshot cannot change stored bytes; any other value
            // is shared.
            if (entry.getValue() instanceof byte[]) {
                Object value = entry.getValue();
                pair = new PreferenceEntry(entry.getKey(), Arrays.copyOf((byte[]) value, ((byte[]) value).length));
            } else {
                pair = new PreferenceEntry(entry.getKey(), entry.getValue());
            }

            copy.put(pair.key, pair.value);
        }

        return Collections.unmodifiableMap(copy);
    }

    /**
     * When the guard's mutating flag reads true, an illegal state is reported through Logger.
     */
    public final void checkMutable() {
        if (this.mutationGuard.mutating.get()) {
            Logger.illegalState("Do mutate preferences once returned to DataStore.");
        }
    }

    public final Object get(PreferenceKey key) {
        // Throws NullPointerException for a null key before the lookup; a missing key returns
        // null.
        key.getClass();
        Object value = this.entries.get(key);
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            value = Arrays.copyOf(bytes, bytes.length);
        }

        return value;
    }

    public final void set(PreferenceKey key, Object value) {
        this.checkMutable();
        // A null value removes the key, so set itself never stores null.
        if (value == null) {
            this.checkMutable();
            this.entries.remove(key);
        } else if (value instanceof Set) {
            this.entries.put(key, Collections.unmodifiableSet(CollectionUtils.copySet((Set) value)));
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            this.entries.put(key, Arrays.copyOf(bytes, bytes.length));
        } else {
            this.entries.put(key, value);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Preferences)) {
            return false;
        }
        LinkedHashMap otherEntries = ((Preferences) other).entries;
        LinkedHashMap entries = this.entries;
        if (otherEntries == entries) {
            return true;
        }
        if (otherEntries.size() != entries.size()) {
            return false;
        }
        Iterator iterator = otherEntries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // A null here means the key is absent or maps to null, and either case counts as
            // unequal.
            Object value = entries.get(entry.getKey());
            if (value == null) {
                return false;
            }
            Object otherValue = entry.getValue();
            // Byte arrays are compared by content
            if (otherValue instanceof byte[]) {
                if (!(value instanceof byte[]) || !Arrays.equals((byte[]) otherValue, (byte[]) value)) {
                    return false;
                }
            } else if (!java.util.Objects.equals(otherValue, value)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Summing the value hashes makes the result independent of order; keys are left out, and
        // byte arrays hash by content to stay consistent with equals.
        int hash = 0;
        Iterator iterator = this.entries.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry e = (Map.Entry) iterator.next();
            Object value = e.getValue();
            if (value instanceof byte[]) {
                hash += Arrays.hashCode((byte[]) value);
            } else {
                hash += value.hashCode();
            }
        }

        return hash;
    }

    public final String toString() {
        // Joins the entries with ",\n" between "{\n" and "\n}", rendering each entry through
        // Transform(2).
        return CollectionUtils.joinToString(this.entries.entrySet(), ",\n", "{\n", "\n}",
                new Transform(2),
                24);
    }
}
