/*
 * Helpers for random identifiers, hex parsing and crash reporting. randomBase64Uuid builds on
 * hexToBytes. reportError forwards a throwable to the UMCrash SDK as a custom log and swallows any
 * failure, so callers can use it inside catch blocks.
 */
package tech.welridex.tuner.tuner.util;

import android.util.Base64;

import com.umeng.umcrash.UMCrash;

import java.util.UUID;

public class CommonUtils {

    public static String randomBase64Uuid() {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        try {
            // The 32 hex characters become 16 bytes and then 24 Base64 characters, with padding
            // and no line break; on failure the hex form is returned.
            uuid = Base64.encodeToString(hexToBytes(uuid), Base64.NO_WRAP);
        } catch (Exception ex) {
            // ignored
        }
        return uuid;
    }

    public static String randomUuid() {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        return uuid;
    }

    private static int hexCharValue(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return (c + 10 - 'a');
        if (c >= 'A' && c <= 'F') return (c + 10 - 'A');
        // Any non-hex character counts as 0.
        return 0;
    }

    public static byte[] hexToBytes(String hex) {
        return hexToBytes(hex, false);
    }

    public static byte[] hexToBytes(String hex, boolean oddAsString) {
        hex = hex.replace(" ", "");
        int len = hex.length();
        // Odd length input is padded: oddAsString puts a 0 in front, otherwise a 0 is appended, so
        // "abc" becomes bytes 0a bc or ab c0.
        if (oddAsString && len % 2 != 0) hex = "0" + hex;

        if (hex.length() % 2 > 0) hex += "0";
        byte[] result = new byte[hex.length() / 2];
        char c1, c2;
        for (int i = 0; i < hex.length(); i += 2) {
            c1 = hex.charAt(i);
            c2 = hex.charAt(i + 1);
            result[i / 2] = (byte) (hexCharValue(c1) << 4 | hexCharValue(c2));
        }

        return result;
    }

    public static void reportError(Throwable e) {
        try {
            UMCrash.generateCustomLog(e, "AndroidError");
        } catch (Exception ex) {
            // ignored
        }
    }

}
