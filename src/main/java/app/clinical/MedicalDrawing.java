/*
 * A clinical entry for a drawing that is read from and written to an XML tag. It holds a few
 * identifying attributes, a list of Point children each handled by PointData, and Key children
 * that map colours to text. readFields rebuilds every field from the tag, and writeFields writes
 * them back under the same names, using the shared static keys for three of them. substituteIds
 * remaps the CTV3 id after the superclass has done its own remapping.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class MedicalDrawing extends ClinicalEntry {
    private static String templSeqNumKey = "TemplSeqNum";
    private static String templVerIdKey = "TemplVerId";
    private static String ctv3IdKey = "CTV3Id";
    private String iconUniqueId;
    private SmartList<PointData> points;
    private HashMap<String, String> colours;
    private Long templSeqNum;
    private String templVerId;
    private String ctv3Id;

    public MedicalDrawing() {
        iconUniqueId = null;
        points = null;
        colours = null;
        templSeqNum = null;
        templVerId = null;
        ctv3Id = null;
    }

    public String getTemplVerId() {
        return templVerId;
    }

    /**
     * Each Key child adds one entry, keyed by its colour attribute with its text as the value; a
     * later Key with the same colour replaces the earlier one.
     */
    public static HashMap<String, String> readColours(XmlTag parent) {
        HashMap<String, String> result = new HashMap<>();
        ArrayList keys = parent.getChildrenNamed("Key");
        int size = keys.size();
        for (int i = 0; i < size; i++) {
            XmlTag keyTag = (XmlTag) keys.get(i);
            String value = keyTag.getValue();
            result.put(keyTag.getAttributeValue("colour"), value);
        }
        return result;
    }

    public static void writeColours(XmlTag xmlTag, HashMap<String, String> hashMap) {
        // Nothing is written when CollectionUtils reports the map null or empty; otherwise the Key
        // tags follow HashMap iteration order, which is not defined.
        if (!CollectionUtils.isNullOrEmptyHashMap(hashMap)) {
            for (String colour : hashMap.keySet()) {
                XmlTag keyTag = new XmlTag("Key", hashMap.get(colour));
                keyTag.setAttribute("colour", colour);
                xmlTag.addChildTag(keyTag);
            }
        }
    }

    @Override
    public void readFields(XmlTag xmlTag) {
        iconUniqueId = xmlTag.getAttributeValue("IconUniqueId");
        templSeqNum = xmlTag.getLongObject(templSeqNumKey);
        templVerId = xmlTag.getAttributeValue(templVerIdKey);
        ctv3Id = xmlTag.getAttributeValue(ctv3IdKey);
        ArrayList pointTags = xmlTag.getChildrenNamed("Point");
        int size = pointTags.size();
        // Sized to the number of Point tags; any points read earlier are discarded and replaced.
        points = new SmartList<>(size);
        for (int i = 0; i < size; i++) {
            XmlTag pointTag = (XmlTag) pointTags.get(i);
            PointData pointData = new PointData();
            pointData.readFrom(pointTag);
            points.add(pointData);
        }
        colours = readColours(xmlTag);
    }

    @Override
    public void substituteIds(HashMap<String, String> hashMap) {
        super.substituteIds(hashMap);
        // Runs after the superclass substitution and looks ctv3Id up under the CTV3 prefix in the
        // same map.
        ctv3Id = ClinicalEntity.substituteUniqueId("CTV3", ctv3Id, hashMap);
    }

    @Override
    public void writeFields(XmlTag xmlTag, boolean flag) {
        xmlTag.setStringIfNotEmpty("IconUniqueId", iconUniqueId);
        xmlTag.setLongIfPresent(templSeqNumKey, templSeqNum);
        xmlTag.setStringIfNotEmpty(templVerIdKey, templVerId);
        xmlTag.setStringIfNotEmpty(ctv3IdKey, ctv3Id);
        for (int i = 0; i < points.size(); i++) {
            xmlTag.addChildTag(points.get(i).toRecord());
        }
        writeColours(xmlTag, colours);
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new MedicalDrawing();
    }

    @Override
    public String getTagName() {
        return "MedicalDrawing";
    }
}
