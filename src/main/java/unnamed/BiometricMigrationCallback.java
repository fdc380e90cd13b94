/*
 * Finishes one step of moving stored entries between biometric and non-biometric encryption once a
 * biometric prompt succeeds. Both modes first decrypt every entry with a storage cipher derived
 * from the authenticated cipher, optionally delete the KeyStore key, and then apply the new
 * options. Mode 0 then fetches the current biometric cipher and starts a second prompt, handing
 * the decrypted map to a NewCipherCallback. Other modes write everything back with a fresh cipher
 * and install it in the helper. Failures in either mode end in MigrationResult.error, and only the
 * non-biometric path reports success from here.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

import javax.crypto.Cipher;

// Handles the biometric prompt result during a storage migration.
// Mode 0 reads the data and authenticates again with the new biometric cipher;
// any other mode re-encrypts the data with a non-biometric cipher.
public final class BiometricMigrationCallback implements AuthCallback {
    public final int mode;

    public final SecureStorageHelper helper;

    public final Cipher cipher;

    public final SharedPreferences preferences;

    public final BiometricOptions authParams;

    public final MigrationResult resultCallback;

    public BiometricMigrationCallback(
            SecureStorageHelper flutterSecureStorage,
            Cipher cipher,
            SharedPreferences sharedPreferences,
            BiometricOptions authParams,
            MigrationResult resultCallback,
            int mode) {
        this.mode = mode;
        this.helper = flutterSecureStorage;
        this.cipher = cipher;
        this.preferences = sharedPreferences;
        this.authParams = authParams;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void onAuthenticated(Object obj) {
        BiometricOptions options = this.authParams;
        Cipher authCipher = this.cipher;
        SecureStorageHelper flutterSecureStorage = this.helper;
        MigrationResult result = this.resultCallback;
        SharedPreferences sharedPreferences = this.preferences;
        switch (this.mode) {
            case 0: {
                // A null authentication result throws here, before the try block, so it reaches
                // the caller of onAuthenticated rather than resultCallback.
                java.util.Objects.requireNonNull(obj);
                Context context = flutterSecureStorage.context;
                try {
                    // The storage cipher that decrypts the existing entries is derived from the
                    // cipher this prompt just unlocked.
                    StorageCipher oldStorageCipher = flutterSecureStorage.cipherFactory.fromAuthenticatedCipher(context, authCipher);
                    // All entries are decrypted into memory here, before any key or option
                    // changes, so the later steps work from this map rather than from the
                    // preferences.
                    HashMap data = flutterSecureStorage.readAll(sharedPreferences, oldStorageCipher);
                    // Key deletion only runs when the factory uses the KeyStore and the options
                    // allow it. The biometric key and the old storage key stay until the second
                    // prompt: the new storage key is wrapped by that same key and replaces the old
                    // one, so a failed prompt leaves the data readable.
                    if (flutterSecureStorage.cipherFactory.usesKeyStore() && flutterSecureStorage.options.deleteOldKeyEnabled()) {
                        try {
                            flutterSecureStorage.cipherFactory.keyStoreOf(context).deleteKey();
                        } catch (Exception e) {
                            Log.w("FlutterSecureStorage", "Failed to delete old key from KeyStore (may not exist)", e);
                        }
                    }
                    // Options are switched before the new cipher is requested, so the cipher
                    // lookup below runs under the target options.
                    flutterSecureStorage.updateOptions(options);
                    Cipher newCipher = flutterSecureStorage.cipherFactory.biometricKeyOf(context).getCipher(context);
                    // A null cipher becomes an exception so the catch below reports it through
                    // resultCallback.
                    if (newCipher == null) {
                        throw new Exception("Failed to get current biometric cipher");
                    }
                    Log.i("FlutterSecureStorage", "Authenticating with NEW biometric cipher to encrypt data...");
                    // Control leaves this callback here: NewCipherCallback gets this callback, the
                    // new cipher and the decrypted map, and the second prompt's outcome decides
                    // how the migration ends.
                    flutterSecureStorage.authenticate(newCipher, new NewCipherCallback(this, newCipher, data));
                } catch (Exception e) {
                    // Any failure after the first prompt, including a missing cipher, ends the
                    // migration with result.error and starts no second prompt.
                    Log.e("FlutterSecureStorage", "Failed after first authentication", e);
                    result.error(e);
                }
                return;
            }
            default: {
                java.util.Objects.requireNonNull(obj);
                Context context = flutterSecureStorage.context;
                try {
                    StorageCipher oldStorageCipher = flutterSecureStorage.cipherFactory.fromAuthenticatedCipher(context, authCipher);
                    HashMap data = flutterSecureStorage.readAll(sharedPreferences, oldStorageCipher);
                    if (flutterSecureStorage.cipherFactory.usesKeyStore() && flutterSecureStorage.options.deleteOldKeyEnabled()) {
                        try {
                            flutterSecureStorage.cipherFactory.keyStoreOf(context).deleteKey();
                            // Unlike mode 0, the old storage cipher's own key is also deleted
                            // here; if the KeyStore deletion throws, this line is skipped and the
                            // failure is only logged.
                            oldStorageCipher.deleteKey(context);
                        } catch (Exception e) {
                            Log.w("FlutterSecureStorage", "Failed to delete old key from KeyStore (may not exist)", e);
                        }
                    }
                    flutterSecureStorage.updateOptions(options);
                    // Passing null means no authenticated cipher backs the new storage cipher,
                    // which matches the log below saying the data no longer needs biometric
                    // authentication.
                    StorageCipher newStorageCipher = flutterSecureStorage.cipherFactory.createStorageCipher(context, null);
                    SecureStorageHelper.writeAll(data, sharedPreferences, newStorageCipher);
                    // The helper's cipher is replaced only after writeAll returns, so an exception
                    // while writing leaves the helper on its old cipher.
                    flutterSecureStorage.storageCipher = newStorageCipher;
                    Log.i("FlutterSecureStorage", "Biometric→Non-biometric migration completed! Data no longer requires biometric authentication.");
                    result.success(null);
                } catch (Exception e) {
                    Log.e("FlutterSecureStorage", "Failed to complete migration after authentication", e);
                    result.error(e);
                }
                return;
            }
        }
    }

    @Override
    public final void onAuthenticationError(Exception exc) {
        // Both modes wrap the prompt error in a new exception whose message names the failed
        // stage, keeping the original error as the cause.
        switch (this.mode) {
            case 0:
                Log.e("FlutterSecureStorage", "First biometric authentication failed for migration", exc);
                this.resultCallback.error(new Exception("Migration cancelled: First biometric authentication failed", exc));
                return;
            default:
                Log.e("FlutterSecureStorage", "Biometric authentication failed for migration", exc);
                this.resultCallback.error(new Exception("Migration cancelled: Biometric authentication failed", exc));
                return;
        }
    }
}
