package unnamed;

// Companion object of SafeModeTileService; it holds no members.
public final class TileCompanion {
}
