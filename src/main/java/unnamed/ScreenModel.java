package unnamed;

// A model made by a ModelFactory.
public interface ScreenModel {
}
