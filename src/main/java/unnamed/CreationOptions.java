package unnamed;

// Extra options handed to a ModelFactory.
public class CreationOptions {
}
