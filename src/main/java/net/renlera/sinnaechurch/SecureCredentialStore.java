/*
 * Keeps one credential string encrypted with an AES-GCM key held in the Android Keystore, and
 * stores the Base64 IV and ciphertext in a private shared-preferences file. write gets or creates
 * the key under a fixed alias, encrypts, and replaces both stored fields. read loads the same key
 * and decrypts. It returns null when either field is missing, and it clears both fields before
 * returning null when the key is gone or decryption fails. The three non-private methods are
 * synchronized per instance, while separate instances share the same preferences file and keystore
 * alias.
 */
package net.renlera.sinnaechurch;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureCredentialStore {
    private static final String PREFS_NAME = "sinnaechurch_native_secure";
    private static final String PREF_IV = "credential_iv";
    private static final String PREF_CIPHERTEXT = "credential_ciphertext";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS = "sinnaechurch_app_access_v1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * This must equal the tag length the ciphertext was sealed with, or doFinal in read throws and
     * the stored value is cleared.
     */
    private static final int GCM_TAG_BITS = 128;

    private final SharedPreferences preferences;

    /**
     * Taking the application context means the store keeps no reference to an activity passed in.
     */
    SecureCredentialStore(Context context) {
        preferences = context
            .getApplicationContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    synchronized void write(String credential) throws Exception {
        // Blank or whitespace-only input is rejected before any key lookup or generation happens.
        if (credential == null || credential.trim().isEmpty()) {
            throw new IllegalArgumentException("credential is required");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed in, because the key requires randomized encryption, so the cipher
        // creates a fresh IV that getIV returns below.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] ciphertext = cipher.doFinal(credential.getBytes(StandardCharsets.UTF_8));

        // The IV and ciphertext go into one edit so they are replaced as a pair. NO_WRAP matches
        // the flag read uses to decode them.
        preferences
            .edit()
            .putString(PREF_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .putString(PREF_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .apply();
    }

    synchronized String read() {
        String ivText = preferences.getString(PREF_IV, null);
        String ciphertextText = preferences.getString(PREF_CIPHERTEXT, null);
        // If nothing was ever written, or the fields were cleared, read returns here without
        // touching the keystore.
        if (ivText == null || ciphertextText == null) {
            return null;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            // The AndroidKeyStore instance has to be loaded, with a null parameter, before getKey
            // can be called.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
            // Without the key the stored ciphertext can never be decrypted, so it is dropped and
            // later reads return null early.
            if (key == null) {
                clear();
                return null;
            }

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                new GCMParameterSpec(GCM_TAG_BITS, Base64.decode(ivText, Base64.NO_WRAP))
            );
            // doFinal checks the GCM tag, so a ciphertext or IV that does not match the key throws
            // instead of returning garbage.
            byte[] plaintext = cipher.doFinal(Base64.decode(ciphertextText, Base64.NO_WRAP));
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // Any failure, including malformed Base64, clears both fields so the next read returns
            // null at the presence check.
            clear();
            return null;
        }
    }

    synchronized void clear() {
        preferences.edit().remove(PREF_IV).remove(PREF_CIPHERTEXT).apply();
    }

    /**
     * This reuses the key under the alias when one exists. Otherwise it generates an AES key
     * limited to GCM with no padding, and later calls find that key.
     */
    private SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        keyStore.load(null);
        SecretKey existingKey = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (existingKey != null) {
            return existingKey;
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE_PROVIDER
        );
        keyGenerator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return keyGenerator.generateKey();
    }
}
