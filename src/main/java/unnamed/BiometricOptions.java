/*
 * Holds one flag, deleteOldKey, which is set at construction and read back through
 * deleteOldKeyEnabled.
 */
package unnamed;

// Biometric storage settings.
public final class BiometricOptions {
    public final boolean deleteOldKey;

    public BiometricOptions(boolean deleteOldKey) {
        this.deleteOldKey = deleteOldKey;
    }

    public boolean deleteOldKeyEnabled() {
        return deleteOldKey;
    }
}
