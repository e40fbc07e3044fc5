/*
 * Hex conversion plus triple-DES encryption in CBC mode with PKCS5 padding. desEncrypt and
 * desDecrypt take the key and IV explicitly and throw on failure. The string wrappers always pass
 * defaultIv, convert through hexToBytes and toHex, and return an empty string on any exception. An
 * encryptHex result is read back by decryptHex with the same hex key.
 */
package tech.welridex.tuner.tuner.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoUtils {

  public static String toHex(byte[] bytes) {
    StringBuilder ret = new StringBuilder("");
    if (bytes != null && bytes.length > 0) {
      for (int i = 0; i < bytes.length; i++) {
        // Masking turns negative bytes into 0 to 255, and single digits get a leading 0, so 0x0f
        // becomes "0f"; output is lowercase with two characters per byte.
        int ub = bytes[i] & 0xFF;
        String hv = Integer.toHexString(ub);
        if (hv.length() < 2) {
          ret.append(0);
        }
        ret.append(hv);
      }
      return ret.toString();
    }
    // Null or empty input gives null, not an empty string.
    return null;
  }

  // fixed iv used by all encrypt and decrypt helpers
  private static final byte[] defaultIv = new byte[]{
      (byte) 0xa3, 0x3e, (byte) 0xdd, (byte) 0xa0, (byte) 0xa0, 0x3b, (byte) 0xbb, (byte) 0xf2
  };

  private static int hexCharValue(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return (c + 10 - 'a');
    if (c >= 'A' && c <= 'F') return (c + 10 - 'A');
    return 0;
  }

  public static byte[] hexToBytes(String hex) {
    return hexToBytes(hex, false);
  }

  /**
   * Same rules as CommonUtils.hexToBytes: spaces are dropped, non-hex characters read as 0, and
   * odd length gets a trailing 0 unless oddAsString is set.
   */
  public static byte[] hexToBytes(String hex, boolean oddAsString) {
    hex = hex.replace(" ", "");
    int len = hex.length();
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

  /**
   * The key must hold at least 24 bytes, of which only the first 24 are used, or DESedeKeySpec
   * throws InvalidKeyException. The iv must be 8 bytes, the DES block size. A wrong key usually
   * surfaces as BadPaddingException.
   */
  public static byte[] desDecrypt(byte[] dataBytes, byte[] keyBytes, byte[] iv)
      throws InvalidAlgorithmParameterException,
      InvalidKeyException,
      NoSuchAlgorithmException,
      InvalidKeySpecException,
      BadPaddingException,
      IllegalBlockSizeException,
      NoSuchPaddingException {

    // Create the keyspec and cipher
    DESedeKeySpec desKeySpec = new DESedeKeySpec(keyBytes);
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
    SecretKey sk = keyFactory.generateSecret(desKeySpec);
    Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(iv));

    // Decrypt the data
    return cipher.doFinal(dataBytes);
  }

  /**
   * Any failure, such as a short key or bad padding, returns "", so callers cannot tell a failure
   * from empty plaintext.
   */
  public static String decryptToString(byte[] dataBytes, byte[] keyBytes) {
    try {
      return new String(desDecrypt(dataBytes, keyBytes, defaultIv), "UTF-8");
    } catch (Exception e) {
      // ignored
      return "";
    }
  }

  public static String decryptHex(String dataHex, String keyHex) {
    try {
      byte[] dataBytes = hexToBytes(dataHex);
      byte[] keyBytes = hexToBytes(keyHex);
      // keyHex needs 48 hex characters to yield the 24 bytes that DESedeKeySpec requires.
      return new String(desDecrypt(dataBytes, keyBytes, defaultIv), "UTF-8");
    } catch (Exception e) {
      // ignored
      return "";
    }
  }

  /**
   * Output is the input padded up to the next multiple of 8, always adding at least one byte: 5
   * bytes give 8, and 8 bytes give 16.
   */
  public static byte[] desEncrypt(byte[] dataBytes, byte[] keyBytes, byte[] iv)
      throws InvalidAlgorithmParameterException,
      InvalidKeyException,
      NoSuchAlgorithmException,
      InvalidKeySpecException,
      BadPaddingException,
      IllegalBlockSizeException,
      NoSuchPaddingException {

    // Create the keyspec and cipher
    DESedeKeySpec desKeySpec = new DESedeKeySpec(keyBytes);
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
    SecretKey sk = keyFactory.generateSecret(desKeySpec);
    Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, sk, new IvParameterSpec(iv));

    // Encrypt the data
    return cipher.doFinal(dataBytes);
  }

  public static String encryptHex(String data, String key) {
    byte[] encryptedData;
    try {
      // getBytes uses the platform default charset, which is UTF-8 on Android, matching the UTF-8
      // decoding in decryptHex.
      byte[] dataBytes = data.getBytes();
      byte[] keyBytes = hexToBytes(key);
      encryptedData = desEncrypt(dataBytes, keyBytes, defaultIv);
    } catch (Exception e) {
      return "";
    }
    // Hex output is twice the ciphertext length, for example 16 characters for a 5-byte input.
    return toHex(encryptedData);
  }

  /**
   * Same as encryptHex but takes the raw key bytes instead of hex.
   */
  public static String encryptHexWithKey(String data, byte[] key) {
    byte[] encryptedData;
    try {
      byte[] dataBytes = data.getBytes();
      encryptedData = desEncrypt(dataBytes, key, defaultIv);
    } catch (Exception e) {
      return "";
    }
    return toHex(encryptedData);
  }
}
