package unnamed;

import android.content.Context;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// Encrypts stored values (AES-GCM, the IV first) with a storage key that is kept in
// SharedPreferences, wrapped by a key in the AndroidKeyStore.
public final class StorageCipher {
    static final int IV_LENGTH = 12;

    private final SecretKey key;

    private final KeystoreKey wrappingKey;

    StorageCipher(SecretKey key, KeystoreKey wrappingKey) {
        this.key = key;
        this.wrappingKey = wrappingKey;
    }

    // Encrypts with a cipher in encrypt mode and puts its IV in front.
    static byte[] seal(Cipher cipher, byte[] input) throws Exception {
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(input);
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return out;
    }

    public byte[] encrypt(byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return seal(cipher, input);
    }

    public byte[] decrypt(byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, input, 0, IV_LENGTH));
        return cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
    }

    // Deletes the wrapping key from the AndroidKeyStore and the wrapped storage key.
    public void deleteKey(Context context) throws Exception {
        wrappingKey.deleteKey();
        CipherFactory.keyPreferences(context).edit().remove(wrappingKey.alias).apply();
    }
}
