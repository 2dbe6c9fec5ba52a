package app.clinical;

import java.io.IOException;

/**
 * interface for symmetric ciphering byte arrays
 */

public interface ByteCipher {

  /**
   * This is symmetric, so decrypt must be given the same password that encrypt used.
   */
  byte[] decrypt(byte[] bytes, char[] password) throws IOException;

  byte[] encrypt(byte[] bytes, char[] password) throws IOException;
}
