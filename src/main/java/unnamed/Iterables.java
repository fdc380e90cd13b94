package unnamed;

public final class Iterables {
    // Number of elements the iterable yields.
    public static int count(Iterable iterable) {
        int count = 0;
        for (Object ignored : iterable) {
            count++;
        }
        return count;
    }
}
