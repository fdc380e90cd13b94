package unnamed;

import com.google.firebase.components.ComponentRegistrar;

import java.util.List;

// Processes the components a registrar hands out.
public interface RegistrarProcessor {
    List wrapComponents(ComponentRegistrar registrar);
}
