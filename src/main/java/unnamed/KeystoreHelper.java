/*
 * generateMasterKey creates a 256-bit AES-GCM key under a fixed alias for encryption and
 * decryption. strongBox asks for StrongBox backing, and provider failures reach the caller.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import javax.crypto.KeyGenerator;

// Creates the app's hardware-backed master key in the AndroidKeyStore.
public final class KeystoreHelper {
    public static void generateMasterKey(boolean strongBox) throws Exception {
        // Naming the AndroidKeyStore provider creates the key inside the device key store.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("com.dorvafen.wallsync.hw_master_key_v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setIsStrongBoxBacked(strongBox)
                .build());
        generator.generateKey();
    }
}
