// Stand-in for the License Verification Library's AESObfuscator (no registry serves it): encrypts
// preference values with AES (CBC, PKCS5 padding, a random IV per value) under a key derived with
// PBKDF2 from the salt, the application id and the device id, all from the JDK.
package com.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {

  private static final String CIPHER = "AES/CBC/PKCS5Padding";
  private static final int IV_LENGTH = 16;

  private final SecretKeySpec mKey;
  private final SecureRandom mRandom = new SecureRandom();

  /** deviceId may be null. */
  public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    try {
      PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 128);
      byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec)
          .getEncoded();
      mKey = new SecretKeySpec(key, "AES");
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Base64 of the IV and the encrypted "key\nvalue", so a value only reads back under its key. */
  public String obfuscate(String value, String key) {
    try {
      byte[] iv = new byte[IV_LENGTH];
      mRandom.nextBytes(iv);
      Cipher cipher = Cipher.getInstance(CIPHER);
      cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
      byte[] data = cipher.doFinal((key + "\n" + value).getBytes(StandardCharsets.UTF_8));
      byte[] out = new byte[IV_LENGTH + data.length];
      System.arraycopy(iv, 0, out, 0, IV_LENGTH);
      System.arraycopy(data, 0, out, IV_LENGTH, data.length);
      return Base64.getEncoder().encodeToString(out);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The value, or null when it can't be read back (damaged, or written under another key). */
  public String unobfuscate(String obfuscated, String key) {
    try {
      byte[] in = Base64.getDecoder().decode(obfuscated);
      Cipher cipher = Cipher.getInstance(CIPHER);
      cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, IV_LENGTH));
      String text = new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH),
          StandardCharsets.UTF_8);
      String head = key + "\n";
      return text.startsWith(head) ? text.substring(head.length()) : null;
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      return null;
    }
  }
}
