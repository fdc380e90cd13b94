package unnamed;

// Makes screen models for the classes it is handed.
public interface ModelFactory {
    ScreenModel createForClass(Class cls);

    ScreenModel createForClassWithContext(Class cls, CreationOptions context);

    ScreenModel createForDescriptor(ClassDescriptor descriptor, CreationOptions context);
}
