package unnamed;

// Qualifies the blocking executor.
public @interface BlockingQualifier {
}
