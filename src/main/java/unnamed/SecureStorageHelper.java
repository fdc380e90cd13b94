/*
 * Stores string values encrypted in SharedPreferences through a StorageCipher. writeAll turns each
 * value into UTF-8 bytes, encrypts them and saves Base64 text under the same key, and readAll
 * reverses those steps for every entry in the file. authenticate shows the system biometric prompt
 * bound to a given Cipher and hands the outcome to an AuthCallback. The options field starts from
 * the constructor and is replaced by updateOptions.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;

// Keeps string values encrypted in SharedPreferences; biometric storage keys are unlocked through
// the system's biometric prompt.
public final class SecureStorageHelper {
    public final Context context;

    public final CipherFactory cipherFactory = new CipherFactory();

    public BiometricOptions options;

    public StorageCipher storageCipher;

    public SecureStorageHelper(Context context, BiometricOptions options) {
        this.context = context;
        this.options = options;
    }

    // Decrypts every value stored in the preferences.
    public HashMap<String, String> readAll(SharedPreferences preferences, StorageCipher cipher) throws Exception {
        HashMap<String, String> data = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Every stored value must be a Base64 String. Any other type fails the cast, and one
            // entry that fails to decode or decrypt ends the whole read with that exception.
            byte[] value = cipher.decrypt(Base64.decode((String) entry.getValue(), Base64.DEFAULT));
            data.put(entry.getKey(), new String(value, StandardCharsets.UTF_8));
        }
        return data;
    }

    public static void writeAll(HashMap<String, String> data, SharedPreferences preferences, StorageCipher cipher) throws Exception {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            byte[] value = cipher.encrypt(entry.getValue().getBytes(StandardCharsets.UTF_8));
            editor.putString(entry.getKey(), Base64.encodeToString(value, Base64.NO_WRAP));
        }
        // The editor is applied only after every value has been encrypted, so an exception partway
        // stores none of them; keys absent from data keep their old values.
        editor.apply();
    }

    public void updateOptions(BiometricOptions options) {
        this.options = options;
    }

    // Shows the biometric prompt for the cipher; success, errors and the cancel button go to the
    // callback.
    public void authenticate(Cipher cipher, AuthCallback callback) {
        // The main executor runs both the cancel button's listener and the prompt's callbacks.
        Executor executor = context.getMainExecutor();
        BiometricPrompt prompt = new BiometricPrompt.Builder(context)
                .setTitle("Authenticate")
                .setNegativeButton("Cancel", executor, (dialog, which) -> callback.onAuthenticationError(new Exception("Authentication cancelled")))
                .build();
        prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), new CancellationSignal(), executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.onAuthenticated(result);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // System errors reach the callback as a plain Exception carrying only the
                        // message text.
                        callback.onAuthenticationError(new Exception(errString.toString()));
                    }
                });
    }
}
