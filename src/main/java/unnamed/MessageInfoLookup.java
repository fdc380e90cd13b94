/*
 * Answers schema lookups for message classes: kind 0, used by the shared INSTANCE, accepts any
 * LiteMessage subclass and asks its default instance for the schema, while any other kind accepts
 * no class and throws if asked for info.
 */
package unnamed;

// Provides message info for generated message classes in kind 0; other kinds support no type.
public final class MessageInfoLookup implements MessageInfoSource {
    public static final MessageInfoLookup INSTANCE = new MessageInfoLookup(0);
    public final int kind;

    public MessageInfoLookup(int kind) {
        this.kind = kind;
    }

    @Override
    public final MessageSchemaInfo getMessageInfo(Class clazz) {
        switch (this.kind) {
            case 0: {
                MessageSchemaInfo info;
                if (LiteMessage.class.isAssignableFrom(clazz)) {
                    try {
                        // runMethod(3) is called on the class's default instance and its result is
                        // cast to MessageSchemaInfo; any failure, including a bad cast, is
                        // rethrown with the class name.
                        info = (MessageSchemaInfo) LiteMessage.defaultInstanceOf(clazz.asSubclass(LiteMessage.class)).runMethod(3);
                    } catch (Exception e) {
                        throw new RuntimeException("Unable to get message info for ".concat(clazz.getName()), e);
                    }
                } else {
                    Logger.unsupported("Unsupported message type: ".concat(clazz.getName()));
                    info = null;
                }
                return info;
            }
            default:
                throw new IllegalStateException("This should never be called.");
        }
    }

    @Override
    public final boolean isSupported(Class clazz) {
        switch (this.kind) {
            case 0:
                return LiteMessage.class.isAssignableFrom(clazz);
            default:
                return false;
        }
    }
}
