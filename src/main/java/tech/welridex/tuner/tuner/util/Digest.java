/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns the hex text from CryptoUtils.toHex, or
 * an empty string if any step throws.
 */
package tech.welridex.tuner.tuner.util;

import java.security.MessageDigest;

public class Digest {

    public static String hash(String data) {
        try {
            return CryptoUtils.toHex(MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }
}
