package unnamed;

// Qualifies the background executor.
public @interface BackgroundQualifier {
}
