package unnamed;

// Built-in value writer for Date.
public final class DateWriter {
}
