package unnamed;

// What the live wallpaper draws: a file (null for the backdrop), safe mode, the note and when the
// schedule's current slot ends.
public final class RenderState {
    public final String path;
    public final boolean safeMode;
    public final String note;
    public final boolean showNote;
    public final Long boundaryMs;

    public RenderState(String path, boolean safeMode, String note, boolean showNote, Long boundaryMs) {
        this.path = path;
        this.safeMode = safeMode;
        this.note = note;
        this.showNote = showNote;
        this.boundaryMs = boundaryMs;
    }
}
