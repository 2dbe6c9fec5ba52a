/*
 * Encrypts and decrypts byte arrays and files with AES in CBC mode, under a key derived from the
 * password by PBKDF2 with a random salt. The public methods write or parse a versioned header
 * holding the iteration count, the salt and an inner block. That block carries the IV ahead of the
 * cipher text; encryptBlock builds it and decryptBlock splits it. Both directions get their cipher
 * from createCipher. Version 1 data has no iteration count and is read with 65536.
 */
package app.clinical;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCipher
{
  /**
   * Iteration count written into new output; readers take the count from the data itself, so
   * changing it does not affect reading existing version 2 data.
   */
  public static int iterationCount = 65536;

  /**
   * Keeps ASCII characters as they are and replaces each character at code 128 or above with its
   * TextEncoder form, so the key input may be longer than the password.
   */
  private static char[] encodeNonAscii(char[] password)
  {
    StringBuilder sb = new StringBuilder();
    int i = 0;

    while (i < password.length) {
      char c = password[i];

      if ((int) c >= 128) {
        sb.append(TextEncoder.encode(Character.toString(c)));
      }
      else
        sb.append(c);

      i++;
    }

    return sb.toString().toCharArray();
  }

  /**
   * Derives a 256-bit AES key with PBKDF2WithHmacSHA1 from the encoded password, salt and
   * iteration count; a shorter key is logged and yields null instead of a cipher.
   */
  private static Cipher createCipher(char[] password, byte[] salt, IvParameterSpec iv, int iterations) throws GeneralSecurityException
  {
    PBEKeySpec keySpec = new PBEKeySpec(encodeNonAscii(password), salt, iterations, 256);
    byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();

    if (keyBytes.length * 8 < 256) {
      Logger.logWarning("Wanted a 256 bit key but got " + keyBytes.length * 8);
      return null;
    }
    else {
      SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      // an IV means decryption, none means encryption with a fresh IV
      if (iv != null)
        cipher.init(2, key, iv);
      else
        cipher.init(1, key);

      return cipher;
    }
  }

  /**
   * Parses a version 1 or 2 header from memory and decrypts the block. An unknown version or a
   * GeneralSecurityException, such as a failed padding check, returns null. Truncated data raises
   * IOException from readInt or readFully.
   */
  public static byte[] decrypt(byte[] data, char[] password) throws IOException
  {
    byte[] result = null;
    DataInputStream in = null;

    try {
      in = new DataInputStream(new ByteArrayInputStream(data));
      int version = in.readInt();

      if (version == 1 || version == 2) {
        int iterations = 65536;

        if (version == 2)
          iterations = in.readInt();

        byte[] salt = new byte[in.readInt()];
        in.readFully(salt);
        byte[] block = new byte[in.readInt()];
        in.readFully(block);

        try {
          result = decryptBlock(password, block, salt, iterations);
        }
        catch (GeneralSecurityException e) {
          // a failed decryption leaves the result null
          ;
        }
      }
    }
    finally {
      if (in != null)
        in.close();
    }

    return result;
  }

  private static byte[] decryptBlock(char[] password, byte[] block, byte[] salt, int iterations) throws GeneralSecurityException
  {
    // the block holds the IV length, the IV and then the cipher text
    int ivLength = ByteUtils.readInt(block, 0);
    // Example: a 16-byte IV gives a length field of 16, the IV at offsets 4 to 19 and cipher text
    // from offset 20 to the end.
    byte[] cipherText = Arrays.copyOfRange(block, ivLength + 4, block.length);
    byte[] ivBytes = Arrays.copyOfRange(block, 4, 4 + ByteUtils.readInt(block, 0));
    Cipher cipher = createCipher(password, salt, new IvParameterSpec(ivBytes), iterations);

    return cipher.doFinal(cipherText);
  }

  /**
   * Draws a new 128-byte random salt per call, so encrypting the same data twice gives different
   * output; security errors become RuntimeException. Example: 10 bytes of data pad to 16 bytes of
   * cipher text, giving a 36-byte block with a 16-byte IV and 4+4+4+128+4+36 = 180 bytes overall.
   */
  public static byte[] encrypt(byte[] data, char[] password) throws IOException
  {
    byte[] salt = null;
    byte[] block = null;

    try {
      SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
      salt = new byte[128];
      random.nextBytes(salt);
      block = encryptBlock(password, data, salt, iterationCount);
    }
    catch (GeneralSecurityException e) {
      throw new RuntimeException("Unable to encrypt", e);
    }

    ByteArrayOutputStream bytes = null;
    DataOutputStream out = null;

    // layout: version, iteration count, salt length, salt, block length, block
    try {
      bytes = new ByteArrayOutputStream(block.length);
      out = new DataOutputStream(bytes);
      out.writeInt(2);
      out.writeInt(iterationCount);
      out.writeInt(salt.length);
      out.write(salt);
      out.writeInt(block.length);
      out.write(block);
    }
    finally {
      if (out != null) {
        out.flush();
        out.close();
      }
    }

    return bytes.toByteArray();
  }

  /**
   * Routes to encryptBlock or decryptBlock so both file methods share one entry point.
   */
  private static byte[] crypt(boolean encrypting, char[] password, byte[] data, byte[] salt, int iterations) throws GeneralSecurityException
  {
    byte[] result = null;

    if (encrypting)
      result = encryptBlock(password, data, salt, iterations);
    else
      result = decryptBlock(password, data, salt, iterations);

    return result;
  }

  private static byte[] encryptBlock(char[] password, byte[] data, byte[] salt, int iterations) throws GeneralSecurityException
  {
    Cipher cipher = createCipher(password, salt, null, iterations);
    // Reads back the IV the cipher chose during init; it goes into the block because decryption
    // needs it.
    AlgorithmParameters params = cipher.getParameters();
    IvParameterSpec ivSpec = params.getParameterSpec(IvParameterSpec.class);
    byte[] iv = ivSpec.getIV();
    byte[] cipherText = cipher.doFinal(data);

    return ByteUtils.concat3(ByteUtils.intToBytes(iv.length), iv, cipherText);
  }

  /**
   * Reads the same layout as decrypt, but from a file. Read errors and unknown versions leave salt
   * or block null and end in RuntimeException, whereas any decryption failure is logged and
   * returns null.
   */
  public static byte[] decryptFile(File file, char[] password)
  {
    DataInputStream in = null;
    byte[] salt = null;
    byte[] block = null;
    int iterations = 65536;

    try {
      in = new DataInputStream(new FileInputStream(file));
      int version = in.readInt();

      if (version == 2)
        iterations = in.readInt();

      if (version == 1 || version == 2) {
        salt = new byte[in.readInt()];
        in.readFully(salt);
        byte[] buffer = new byte[in.readInt()];
        block = buffer;
        in.readFully(buffer);
      }
      else {
        Logger.logWarning("Unknown version " + version);
      }
    }
    catch (IOException e) {
      Logger.logError(e);
    }
    finally {
      IoUtils.closeQuietly(in);
    }

    byte[] result = null;

    if (salt != null && block != null) {
      try {
        result = crypt(false, password, block, salt, iterations);
      }
      catch (Throwable e) {
        Logger.log("Failed to decrypt - probably wrong password");
      }
    }
    else {
      throw new RuntimeException("Unable to read data from file");
    }

    return result;
  }

  /**
   * Writes the same layout as encrypt to a file, creating missing parent folders first. A write
   * failure is logged and returns false, while a failure during encryption throws.
   */
  public static boolean encryptFile(File file, byte[] data, char[] password)
  {
    byte[] salt = null;
    byte[] block = null;
    DataOutputStream out = null;

    try {
      SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
      salt = new byte[128];
      random.nextBytes(salt);
      block = crypt(true, password, data, salt, iterationCount);
    }
    catch (Throwable e) {
      Logger.logError(e);
      throw new RuntimeException("Unable to encrypt");
    }

    boolean written = false;

    try {
      File parent = file.getParentFile();
      if (parent != null)
        parent.mkdirs();
      out = new DataOutputStream(new FileOutputStream(file));
      out.writeInt(2);
      out.writeInt(iterationCount);
      out.writeInt(salt.length);
      out.write(salt);
      out.writeInt(block.length);
      out.write(block);
      written = true;
    }
    catch (IOException e) {
      Logger.logError(e);
    }
    finally {
      IoUtils.closeQuietly(out);
    }

    return written;
  }
}
