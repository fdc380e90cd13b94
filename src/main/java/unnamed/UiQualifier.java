package unnamed;

// Qualifies the UI executor.
public @interface UiQualifier {
}
