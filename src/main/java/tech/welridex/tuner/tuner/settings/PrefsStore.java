/*
 * Singleton wrapper over a private SharedPreferences file. It stores each value encrypted with the
 * key passed to init, plus an encrypted digest of that value under the name key+key. get decrypts
 * both entries and returns the text only when the digests match, otherwise "". put writes both
 * entries. init must run before get or put.
 */
package tech.welridex.tuner.tuner.settings;

import android.content.Context;
import android.content.SharedPreferences;

import tech.welridex.tuner.tuner.util.CryptoUtils;
import tech.welridex.tuner.tuner.util.Digest;

public class PrefsStore {
    private static PrefsStore instance = new PrefsStore();

    private SharedPreferences prefs;
    private String secretKey;

    private PrefsStore() {
    }

    /**
     * Any exception while hashing counts as a mismatch. The comparison ignores case.
     */
    private boolean checkHash(String data, String hash) {
        try {
            String calc = Digest.hash(data);

            if (hash.equalsIgnoreCase(calc)) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * encrypt and decrypt swallow failures and return "", which get then treats as a missing or
     * invalid value.
     */
    private String decrypt(String data) {
        String text = "";
        try {
            text = CryptoUtils.decryptHex(data, secretKey);
        } catch (Exception e) {
        }
        return text;
    }

    private String encrypt(String data) {
        String text = "";
        try {
            text = CryptoUtils.encryptHex(data, secretKey);
        } catch (Exception e) {
        }
        return text;
    }

    public static PrefsStore getInstance() {
        return instance;
    }

    public void init(Context context, String name, String key) {
        secretKey = key;
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        try {
            String storedValue = prefs.getString(key, "");
            // The digest entry sits under the key written twice; for example "ckne" gets a
            // companion entry "ckneckne".
            String storedHash = prefs.getString(key + key, "");
            // Both entries must be present and the decrypted digest must match the decrypted text.
            // Otherwise the method falls through to "", as it also does on any exception.
            if (!"".equals(storedValue) && !"".equals(storedHash)) {
                String text = decrypt(storedValue);
                String hash = decrypt(storedHash);
                if (checkHash(text, hash)) {
                    return text;
                }
            }
        } catch (Exception e) {
        }

        return "";
    }

    public void put(String key, String value) {
        // The value and its digest are committed as two separate edits, value first. If the second
        // edit fails, get returns "" for this key.
        prefs.edit().putString(key, encrypt(value)).commit();
        prefs.edit().putString(key + key, encrypt(Digest.hash(value))).commit();
    }
}
