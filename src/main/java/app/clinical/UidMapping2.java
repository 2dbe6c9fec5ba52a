/*
 * Parses an XML element into two multi-value lookups. Map children become server uids keyed by
 * type and local uid, and Data children become data unique ids keyed by local unique id. readFrom
 * adds into the maps the object already holds rather than replacing them.
 */
package app.clinical;

import java.util.ArrayList;

public final class UidMapping2 implements LookupConstants
{
  private MultiValueMap<Pair<String, String>, String> typeUidMap = new MultiValueMap();
  private MultiValueMap<String, String> dataUidMap = new MultiValueMap();

  public MultiValueMap<String, String> getDataUidMap()
  {
    return dataUidMap;
  }

  public MultiValueMap<Pair<String, String>, String> getTypeUidMap()
  {
    return typeUidMap;
  }

  public void readFrom(XmlTag enclosingElement)
  {
    ArrayList listOfTypeElements = enclosingElement.getChildrenNamed("Map");
    int numTypes = listOfTypeElements.size();

    for (int i = 0; i < numTypes; i++)
    {
      XmlTag uidTag = (XmlTag)listOfTypeElements.get(i);

      String type = uidTag.getAttributeValue("Type");
      String localUid = uidTag.getAttributeValue("LocalUid");
      String serverUid = uidTag.getAttributeValue("ServerUid");

      // Type and local uid together form the key, so the same local uid under two types stays
      // separate.
      Pair key = new Pair(type, localUid);

      typeUidMap.put(key, serverUid);
    }

    ArrayList listOfDatas = enclosingElement.getChildrenNamed("Data");
    int numDatas = listOfDatas.size();

    for (int i = 0; i < numDatas; i++)
    {
      XmlTag dataTag = (XmlTag)listOfDatas.get(i);

      String localUniqueId = dataTag.getAttributeValue("LocalUniqueId");
      String dataUniqueId = dataTag.getAttributeValue("DataUniqueId");

      dataUidMap.put(localUniqueId, dataUniqueId);
    }
  }
}
