/*
 * Holds one component's description as public final fields, each set once by the constructor: its
 * name, provided types, dependencies, two int codes, its factory and the events it publishes.
 */
package unnamed;

import java.util.Set;

// A component as a registrar hands it out.
public class RegisteredComponent {
    public final String name;
    public final Set providedTypes;
    public final Set dependencies;
    public final int instantiation;
    public final int type;
    public final Object factory;
    public final Set publishedEvents;

    /**
     * The sets are kept by reference, not copied.
     */
    public RegisteredComponent(String name, Set providedTypes, Set dependencies, int instantiation, int type, Object factory, Set publishedEvents) {
        this.name = name;
        this.providedTypes = providedTypes;
        this.dependencies = dependencies;
        this.instantiation = instantiation;
        this.type = type;
        this.factory = factory;
        this.publishedEvents = publishedEvents;
    }
}
