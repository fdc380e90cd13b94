package unnamed;

// The value a Node's signal field holds.
public final class Signal {
}
