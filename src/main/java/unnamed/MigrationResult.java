package unnamed;

// Completes a storage migration: success once the data is stored, error otherwise.
public interface MigrationResult {
    void success(Object value);

    void error(Exception exc);
}
