/*
 * Stores encryption keys in files protected by a password through PasswordCipher, and keeps a
 * version file beside the reference data. createKey makes a random key and writes it, writeKey
 * writes a given key, and readKey decrypts one back. resetVersion deletes the version file, lets
 * the subclass react through onKeyChanged, then writes the version file again.
 */
package app.clinical;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public abstract class ReferenceKeyStore extends DatabaseAccess
{
  private String referenceDirectoryPath()
  {
    // resolvePath is overridden below, so this directory name is a keyed hash of "reference\\"
    // with the directory hash rather than a plain path.
    return resolvePath("reference\\", getDirectoryHash());
  }

  private File versionFile()
  {
    String referenceDirectoryPath = referenceDirectoryPath();
    File baseDirectory = FileStore2.getInstance().copyFile(new File(referenceDirectoryPath));

    return new File(baseDirectory, "version.tpp");
  }

  private boolean writeVersion(File dest)
  {
    DataOutputStream stream = null;

    try
    {
      // Missing parent directories are created first; any failure is logged and reported as false.
      dest.getParentFile().mkdirs();

      stream = new DataOutputStream(new FileOutputStream(dest));

      // Set the current version
      stream.writeInt(4);
    }
    catch (Throwable ex)
    {
      AppLogger.logThrowable(ex);
      return false;
    }
    finally
    {
      IoUtils.closeQuietly(stream);
    }

    return true;
  }
  
  @Override
  public void writeKey(File file, byte[] key, char[] passcode)
  {
    // A failure here surfaces as an unchecked exception, while createKey throws a checked
    // IOException for the same case.
    if (!PasswordCipher.encryptFile(file, key, passcode))
      throw new UncheckedIOException(new IOException("Failed to write encryption key to file."));
  }
  
  @Override
  public byte [] createKey(String nameHash, String directoryHash, char[] password) throws IOException
  {
    // The random key text is converted to bytes, written encrypted to the key file path for the
    // two hashes, and returned only if the write succeeded.
    final byte [] key = StringUtils.toBytes(AppState.generateRandomKey());
    File keyFile = new File(getKeyFilePath(nameHash, directoryHash));
    boolean wrote = PasswordCipher.encryptFile(keyFile, key, password);
    if (!wrote)
      throw new IOException("Failed to write encryption key to file.");
    return key;
  }
  
  @Override
  public byte[] readKey(File file, char [] password)
  {
    byte[] key = PasswordCipher.decryptFile(file, password);
    return key;
  }
  
  @Override
  public void resetVersion(boolean negotiated)
  {
    File versionFile = versionFile();

    // Delete the current version file and recreate it afterwards
    versionFile.delete(); 
    
    onKeyChanged(negotiated);
    
    writeVersion(versionFile);
  }

  @Override
  public String  resolvePath (String nameHash, String directoryHash)
  {
    return PasswordHashes.hashWithKey(nameHash, directoryHash);
  }

  /**
   * Called between deleting and rewriting the version file.
   */
  public abstract void onKeyChanged(boolean negotiated);
}
