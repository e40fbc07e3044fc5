/*
 * Computes a file's MD5 digest by streaming it in 1024-byte chunks. md5Hex renders the 16-byte
 * digest as exactly 32 lowercase hex characters.
 */
package tech.welridex.tuner.tuner.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    public static byte[] md5Bytes(String filePath) throws IOException, NoSuchAlgorithmException {
        InputStream inputStream = new FileInputStream(filePath);
        byte[] buffer = new byte[1024];
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        int numRead = 0;
        // Reads until end of stream (-1); zero-length reads add nothing to the digest.
        while ((numRead = inputStream.read(buffer)) != -1) {
            if (numRead > 0) {
                md5.update(buffer, 0, numRead);
            }
        }
        inputStream.close();
        return md5.digest();
    }

    public static String md5Hex(String filePath) throws IOException, NoSuchAlgorithmException {
        byte[] b = md5Bytes(filePath);
        String result = "";
        for (int i = 0; i < b.length; i++) {
            // adding 256 forces three hex digits so the leading one can be cut to keep zero padding
            int temp = (b[i] & 0xff) + 256;
            // For example, byte 0x05 gives 261, which is "105", and is cut to "05".
            String tempStr = Integer.toString(temp, 16);
            result += tempStr.substring(1);
        }
        return result;
    }
}
