/*
 * Reads a reference-versions reply into two maps keyed by each FileVersion child's File attribute.
 * One map holds the child's V version number and the other its FileSize formatted as text. Both
 * getters return null until readXml runs.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class ReferenceVersionsReply implements ReplyMessage {

  private HashMap<String, Integer> versions = null;
  private HashMap<String, String> fileSizes = null;

  public HashMap<String, String> getFileSizes() {
    return fileSizes;
  }

  public HashMap<String, Integer> getVersions() {
    return versions;
  }

  /**
   * Each call starts fresh maps, and a repeated File name keeps the last entry's values.
   */
  @Override
  public void readXml(XmlTag tag) throws BookingException {
    versions = new HashMap<String, Integer>();
    fileSizes = new HashMap<String, String>();
    ArrayList<XmlTag> vers = tag.getChildrenNamed("FileVersion");
    for (int i = 0; i < vers.size(); i++) {
      XmlTag fileVersion = vers.get(i);
      String file = fileVersion.getAttributeValue("File");
      int version = fileVersion.getIntegerObject("V");
      versions.put(file, version);
      String fileSize = FileUtils3.formatByteSizeUnit(fileVersion.getLong("FileSize"), 2);
      fileSizes.put(file, fileSize);
    }
  }

  @Override
  public String getTagName() {
    return "RetrieveReferenceVersionsReply";
  }

  @Override
  public boolean isValid(XmlTag xml) {
    return true;
  }
}
