/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carries ciphertext as
 * Base64 text, and hashes strings to hex with SHA-256. encrypt and decrypt both go through crypt,
 * which rebuilds the key and IV from the given strings into this instance's key and iv arrays and
 * then re-initialises the single Cipher the instance holds. Because those arrays and the cipher
 * are fields, concurrent calls on one instance share and overwrite the same state.
 */
package com.galvora.tech.getlanadating.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
  /**
   * 32 bytes, so the key is always used as a 256-bit AES key whatever the length of the key
   * string.
   */
  byte[] key = new byte[32];
  /**
   * 16 bytes, the AES block size that CBC requires for its IV.
   */
  byte[] iv = new byte[16];

  Cipher cipher;

  public AesCrypto() throws NoSuchAlgorithmException, NoSuchPaddingException {
    // Created once per instance; crypt calls init before every use, so each call sets its own
    // mode, key and IV.
    cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
  }

  /**
   * Returns the lowercase hex SHA-256 of the UTF-8 bytes, 64 characters long, cut to limit when
   * limit is smaller. For example, limit 32 gives the first 32 characters (the first 16 digest
   * bytes), and limit 100 gives all 64; a negative limit makes substring throw.
   */
  public static String sha256Hex(String orig, int limit) throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    digest.update(orig.getBytes(StandardCharsets.UTF_8));

    byte[] byteData = digest.digest();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < byteData.length; i++) {
      // %02x keeps the leading zero, so every byte gives exactly two characters, for example 0x0a
      // gives "0a".
      sb.append(String.format("%02x", byteData[i]));
    }
    return limit > sb.toString().length() ? sb.toString() : sb.toString().substring(0, limit);
  }

  private enum CipherMode {
    ENCRYPT, DECRYPT;
  }

  public String encrypt(String plainText, String keyStr, String ivStr)
      throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
    return crypt(plainText, keyStr, CipherMode.ENCRYPT, ivStr);
  }

  private String crypt(String plainText, String keyStr, CipherMode cipherMode, String ivstr)
      throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
    // Key and IV bytes are copied from the strings, truncated to the array sizes; shorter strings
    // leave the rest zero, as in a new instance
    int keyLen = keyStr.getBytes(StandardCharsets.UTF_8).length;
    // For example, a 40-byte key string copies 32 bytes, while a 20-byte one copies 20 and leaves
    // 12 zero bytes.
    int keyTotal = keyStr.getBytes(StandardCharsets.UTF_8).length > key.length ? key.length : keyLen;
    int ivLen = ivstr.getBytes(StandardCharsets.UTF_8).length;
    int ivTotal = ivstr.getBytes(StandardCharsets.UTF_8).length > iv.length ? iv.length : ivLen;

    // The arrays persist between calls, so zeroing them is needed: without it a short key after a
    // longer one would keep the earlier call's trailing bytes.
    Arrays.fill(key, (byte) 0);
    Arrays.fill(iv, (byte) 0);
    System.arraycopy(keyStr.getBytes(StandardCharsets.UTF_8), 0, key, 0, keyTotal);
    System.arraycopy(ivstr.getBytes(StandardCharsets.UTF_8), 0, iv, 0, ivTotal);

    SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
    IvParameterSpec ivspec = new IvParameterSpec(iv);

    String returnString = "";

    if (cipherMode.equals(CipherMode.ENCRYPT)) {
      cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
      // Base64.DEFAULT wraps the output with line feeds, which decoding with the same flag
      // accepts.
      returnString = Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)),
          Base64.DEFAULT);

    }
    if (cipherMode.equals(CipherMode.DECRYPT)) {
      cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

      // Here plainText holds the Base64 ciphertext; getBytes() and new String(original) use the
      // platform default charset, which on Android is UTF-8.
      byte[] encryptedBytes = Base64.decode(plainText.getBytes(), Base64.DEFAULT);
      // A wrong key or IV, or altered data, usually surfaces here as BadPaddingException.
      byte[] original = cipher.doFinal(encryptedBytes);
      returnString = new String(original);
    }
    return returnString;
  }

  public String decrypt(String encryptedText, String keyStr, String ivstr)
      throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
    return crypt(encryptedText, keyStr, CipherMode.DECRYPT, ivstr);
  }
}
