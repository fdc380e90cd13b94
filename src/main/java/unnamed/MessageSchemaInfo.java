package unnamed;

// Schema info of a message class, as its default instance answers it.
public interface MessageSchemaInfo {
}
