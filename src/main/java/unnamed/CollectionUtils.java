package unnamed;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtils {
    // A copy of the set that keeps its order.
    public static Set copySet(Set set) {
        return new LinkedHashSet(set);
    }

    // Joins every element's text; `defaults` marks the arguments left at their defaults, so the
    // output is never cut.
    public static String joinToString(Iterable elements, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Transform transform, int defaults) {
        StringBuilder builder = new StringBuilder(prefix);
        Iterator iterator = elements.iterator();
        while (iterator.hasNext()) {
            builder.append(transform.invoke(iterator.next()));
            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.append(postfix).toString();
    }
}
