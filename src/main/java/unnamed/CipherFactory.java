package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// Builds storage ciphers. Each storage key is stored wrapped, under the alias of the AndroidKeyStore
// key that wraps it: the plain key, or the biometric key through a cipher the prompt unlocked.
public final class CipherFactory {
    private static final String KEY_ALIAS = "com.dorvafen.wallsync.storage_key";

    private static final String BIOMETRIC_KEY_ALIAS = "com.dorvafen.wallsync.biometric_storage_key";

    static SharedPreferences keyPreferences(Context context) {
        return context.getSharedPreferences("SecureStorageKeys", Context.MODE_PRIVATE);
    }

    public boolean usesKeyStore() {
        return true;
    }

    public KeystoreKey keyStoreOf(Context context) {
        return new KeystoreKey(KEY_ALIAS, false);
    }

    public KeystoreKey biometricKeyOf(Context context) {
        return new KeystoreKey(BIOMETRIC_KEY_ALIAS, true);
    }

    // Unwraps the stored biometric storage key with the unlocked cipher (in decrypt mode, with the
    // stored IV).
    public StorageCipher fromAuthenticatedCipher(Context context, Cipher cipher) throws Exception {
        byte[] wrapped = Base64.decode(keyPreferences(context).getString(BIOMETRIC_KEY_ALIAS, null), Base64.DEFAULT);
        byte[] raw = cipher.doFinal(wrapped, StorageCipher.IV_LENGTH, wrapped.length - StorageCipher.IV_LENGTH);
        return new StorageCipher(new SecretKeySpec(raw, "AES"), biometricKeyOf(context));
    }

    // A new storage key, wrapped by the unlocked biometric cipher, or by the plain key when
    // authCipher is null.
    public StorageCipher createStorageCipher(Context context, Cipher authCipher) throws Exception {
        KeystoreKey wrappingKey = authCipher != null ? biometricKeyOf(context) : keyStoreOf(context);
        Cipher wrapCipher = authCipher != null ? authCipher : wrappingKey.getCipher(context);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        byte[] wrapped = StorageCipher.seal(wrapCipher, key.getEncoded());
        keyPreferences(context).edit().putString(wrappingKey.alias, Base64.encodeToString(wrapped, Base64.NO_WRAP)).apply();
        return new StorageCipher(key, wrappingKey);
    }
}
