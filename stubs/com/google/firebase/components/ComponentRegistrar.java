// Stand-in for Firebase's ComponentRegistrar (the served one returns Firebase's own Component type, which can't carry RegisteredComponent).
package com.google.firebase.components;

import java.util.List;

import unnamed.RegisteredComponent;

public interface ComponentRegistrar {
    List<RegisteredComponent> getComponents();
}
