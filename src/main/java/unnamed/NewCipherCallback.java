/*
 * Holds the migration, the cipher the second prompt unlocked and the data read earlier. Each of
 * its two callbacks finishes by completing the migration's resultCallback with success or with
 * error.
 */
package unnamed;

import android.util.Log;

import java.util.HashMap;

import javax.crypto.Cipher;

// The second prompt's callback in a mode-0 migration: writes the data under a storage key wrapped
// by the new biometric cipher, switches the helper to it and completes the result.
public final class NewCipherCallback implements AuthCallback {
    private final BiometricMigrationCallback migration;

    private final Cipher cipher;

    private final HashMap<String, String> data;

    public NewCipherCallback(BiometricMigrationCallback migration, Cipher cipher, HashMap<String, String> data) {
        this.migration = migration;
        this.cipher = cipher;
        this.data = data;
    }

    @Override
    public void onAuthenticated(Object obj) {
        SecureStorageHelper helper = migration.helper;
        try {
            // The new key is made and the data written before helper.storageCipher is replaced, so
            // a failure in either step leaves the helper on its old cipher and is reported through
            // error.
            StorageCipher storageCipher = helper.cipherFactory.createStorageCipher(helper.context, cipher);
            SecureStorageHelper.writeAll(data, migration.preferences, storageCipher);
            helper.storageCipher = storageCipher;
            Log.i("FlutterSecureStorage", "Migration completed with the new biometric cipher.");
            migration.resultCallback.success(null);
        } catch (Exception e) {
            Log.e("FlutterSecureStorage", "Failed to write data with the new biometric cipher", e);
            migration.resultCallback.error(e);
        }
    }

    @Override
    public void onAuthenticationError(Exception exc) {
        Log.e("FlutterSecureStorage", "Second biometric authentication failed for migration", exc);
        // The prompt's exception is kept as the cause under a new message.
        migration.resultCallback.error(new Exception("Migration cancelled: Second biometric authentication failed", exc));
    }
}
