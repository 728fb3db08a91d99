/*
 * Keeps each profile's pairing credential encrypted in its own private preferences file, named
 * "paired-" plus the profile id. All profiles share one AES-GCM key held in the Android Keystore.
 * The one-argument overloads resolve the active profile at call time and delegate. The
 * synchronized overloads serialize all access through the class lock.
 */
package dev.melnevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class SecretStore {
    private static final String ALIAS = "pi-console-pairing";

    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is generated on first use under the fixed alias and reused afterwards.
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
            gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            gen.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    static void save(Context context, String credential) throws Exception {
        save(context, ServerSettings.activeId(context), credential);
    }

    static synchronized void save(
        Context context, String profile, String credential) throws Exception {
        String encrypted = CredentialCipher.encrypt(key(), profile, credential);
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception instead of being silently lost.
        if (!context.getSharedPreferences("paired-" + profile, Context.MODE_PRIVATE).edit()
            .putString("credential", encrypted)
            .commit()
        ) throw new Exception("保存配对失败");
    }

    static String read(Context context) throws Exception {
        return read(context, ServerSettings.activeId(context));
    }

    static synchronized String read(Context context, String profile) throws Exception {
        String text = context.getSharedPreferences("paired-" + profile, Context.MODE_PRIVATE)
            .getString("credential", "");
        // An absent or empty credential returns "" without loading the key.
        return text.isEmpty() ? "" : CredentialCipher.decrypt(key(), profile, text);
    }

    static void clear(Context context) throws Exception {
        clear(context, ServerSettings.activeId(context));
    }

    static synchronized void clear(Context context, String profile) throws Exception {
        if (!context.getSharedPreferences("paired-" + profile, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit()
        ) throw new Exception("移除凭证失败");
    }

    /**
     * Copies the legacy "paired" file's credential and server values as they are, storing missing
     * values as "", and leaves the legacy file in place.
     */
    static synchronized void migrate(Context context, String profile) throws Exception {
        SharedPreferences legacy = context.getSharedPreferences("paired", Context.MODE_PRIVATE);
        if (!context.getSharedPreferences("paired-" + profile, Context.MODE_PRIVATE).edit()
            .putString("credential", legacy.getString("credential", ""))
            .putString("server", legacy.getString("server", ""))
            .commit()
        ) throw new Exception("迁移配对失败");
    }
}
