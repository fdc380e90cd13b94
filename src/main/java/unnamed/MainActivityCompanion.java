package unnamed;

// Companion object of MainActivity; it holds no members.
public final class MainActivityCompanion {
}
