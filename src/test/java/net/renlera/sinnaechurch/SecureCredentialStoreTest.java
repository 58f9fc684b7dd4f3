/*
 * Checks SecureCredentialStore under Robolectric, with the in-memory AndroidKeyStore provider
 * added before each store is built. Blank credentials must be refused and leave nothing stored.
 * After the keystore entry is deleted or the stored ciphertext is replaced, a read must return
 * null and remove the stored entries.
 */
package net.renlera.sinnaechurch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyStore;
import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SecureCredentialStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Opens the same preferences file the store writes to, so the test can inspect and tamper with
     * the stored IV and ciphertext.
     */
    private final SharedPreferences preferences =
        context.getSharedPreferences("sinnaechurch_native_secure", Context.MODE_PRIVATE);
    private SecureCredentialStore store;

    @Before
    public void setUp() {
        // addProvider does nothing if a provider with this name is already installed, so repeating
        // it before every test is harmless.
        Security.addProvider(new AndroidKeyStoreProvider());
        store = new SecureCredentialStore(context);
    }

    @Test
    public void refusesABlankCredential() {
        // Null, empty and whitespace-only input (space, newline, space) all count as blank.
        for (String blank : new String[] {null, "", " \n "}) {
            assertThrows(IllegalArgumentException.class, () -> store.write(blank));
        }
        // Shows that the refused writes stored nothing.
        assertNull(store.read());
    }

    @Test
    public void lostKeyOrBadDataClearsTheCredential() throws Exception {
        store.write("code-1");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Removes the store's key while its encrypted data stays in preferences, as when the
        // device loses the key.
        keyStore.deleteEntry("sinnaechurch_app_access_v1");
        assertNull(store.read());
        assertFalse(preferences.contains("credential_iv"));

        // The key was deleted above, so this write works only if the store makes a new key.
        store.write("code-2");
        assertEquals("code-2", store.read());
        // Replaces the ciphertext with bytes that don't decrypt under the current key; apply
        // updates the in-memory preferences at once, so the next read sees it.
        preferences.edit().putString("credential_ciphertext", "AAAA").apply();
        assertNull(store.read());
        assertFalse(preferences.contains("credential_ciphertext"));
    }
}
