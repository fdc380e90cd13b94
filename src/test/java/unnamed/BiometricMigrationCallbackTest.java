/*
 * Robolectric tests for BiometricMigrationCallback, which moves data stored under a biometric key
 * to another storage cipher after the user passes one or two biometric prompts. setUp writes the
 * map {a=1, b=2} encrypted with a storage cipher built from the biometric key's encrypt cipher,
 * and then builds "unlocked", a decrypt cipher with the same key and IV. migrate() starts an
 * authentication with a new callback. user() then ends the current prompt with success or an error
 * and drains the main looper so the callback runs. Results arrive in "outcomes" as "ok" or as the
 * exception passed to error.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import devicekeystore.AndroidKeyStoreProvider;

import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricMigrationCallbackTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("data", 0);
    /**
     * A mutable copy of two entries, compared after each migration with what readAll decrypts.
     */
    private final HashMap<String, String> data = new HashMap<>(Map.of("a", "1", "b", "2"));
    private final List<Object> outcomes = new ArrayList<>();
    private final MigrationResult result = new MigrationResult() {
        public void success(Object value) { outcomes.add("ok"); }
        public void error(Exception exc) { outcomes.add(exc); }
    };
    private SecureStorageHelper helper;
    private KeyStore ks;
    private String bioAlias;
    private Cipher unlocked;

    // Data stored under the biometric key, and the cipher the first prompt unlocks.
    @Before
    public void setUp() throws Exception {
        // Installs the AndroidKeyStore provider before KeyStore.getInstance("AndroidKeyStore") is
        // called.
        AndroidKeyStoreProvider.install();
        helper = new SecureStorageHelper(ctx, null);
        bioAlias = helper.cipherFactory.biometricKeyOf(ctx).alias;
        Cipher enc = helper.cipherFactory.biometricKeyOf(ctx).getCipher(ctx);
        SecureStorageHelper.writeAll(data, prefs, helper.cipherFactory.createStorageCipher(ctx, enc));
        ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        unlocked = Cipher.getInstance("AES/GCM/NoPadding");
        // The GCM tag length is 128 bits, and the encrypt cipher's IV is reused so this cipher
        // matches the one the data was written with.
        unlocked.init(Cipher.DECRYPT_MODE, ks.getKey(bioAlias, null), new GCMParameterSpec(128, enc.getIV()));
    }

    private void migrate(int mode, boolean deleteOld) {
        // The delete-old flag is stored on the helper, and the callback receives the same options
        // object.
        helper.options = new BiometricOptions(deleteOld);
        helper.authenticate(unlocked, new BiometricMigrationCallback(helper, unlocked, prefs, helper.options, result, mode));
    }

    private void user(boolean ok) {
        if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "gone");
        // Idling the main looper runs the prompt's callback before the test's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void otherModeMovesDataToPlainCipherAndDeletesOldKey() throws Exception {
        // In mode 1 a single successful prompt finishes the migration: the data reads back through
        // the new storage cipher, "a" is no longer stored as plain "1", and with deleteOld the
        // biometric key is gone.
        migrate(1, true);
        user(true);
        assertEquals(List.of("ok"), outcomes);
        assertEquals(data, helper.readAll(prefs, helper.storageCipher));
        assertNotEquals("1", prefs.getString("a", null));
        assertFalse(ks.containsAlias(bioAlias));
    }

    @Test
    public void modeZeroWritesDataAfterSecondPrompt() throws Exception {
        Key old = ks.getKey(bioAlias, null);
        // In mode 0 the first prompt reports nothing; only the second one finishes the migration,
        // and without deleteOld the very same key object stays in the keystore.
        migrate(0, false);
        user(true);
        assertTrue(outcomes.isEmpty());
        user(true);
        assertEquals(List.of("ok"), outcomes);
        assertEquals(data, helper.readAll(prefs, helper.storageCipher));
        assertSame(old, ks.getKey(bioAlias, null));
    }

    @Test
    public void authenticationErrorsCancelMigration() throws Exception {
        String stored = prefs.getString("a", null);
        // Four cancellations follow: a failed first prompt in mode 0, a failed prompt in mode 1,
        // and two failed second prompts in mode 0, with and without deleteOld.
        migrate(0, true);
        user(false);
        migrate(1, true);
        user(false);
        // A failed prompt keeps the biometric key even when deleteOld was requested.
        assertTrue(ks.containsAlias(bioAlias));
        migrate(0, false);
        user(true);
        user(false);
        migrate(0, true);
        user(true);
        user(false);
        assertEquals(4, outcomes.size());
        for (Object o : outcomes) {
            assertTrue(((Exception) o).getMessage().startsWith("Migration cancelled"));
            assertEquals("gone", ((Exception) o).getCause().getMessage());
        }
        // After all four cancellations the stored value is unchanged, no storage cipher is set,
        // and the data still decrypts through the original biometric cipher.
        assertEquals(stored, prefs.getString("a", null));
        assertNull(helper.storageCipher);
        assertEquals(data, helper.readAll(prefs, helper.cipherFactory.fromAuthenticatedCipher(ctx, unlocked)));
    }
}
