package unnamed;

import java.util.Map;

// Turns an element into text for CollectionUtils.joinToString; kind 2 writes a map entry as "key = value".
public final class Transform {
    public final int kind;

    public Transform(int kind) {
        this.kind = kind;
    }

    public CharSequence invoke(Object element) {
        if (this.kind == 2) {
            Map.Entry entry = (Map.Entry) element;
            return entry.getKey() + " = " + entry.getValue();
        }
        return String.valueOf(element);
    }
}
