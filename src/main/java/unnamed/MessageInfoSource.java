package unnamed;

// Gives the schema info of message classes it supports.
public interface MessageInfoSource {
    MessageSchemaInfo getMessageInfo(Class clazz);

    boolean isSupported(Class clazz);
}
