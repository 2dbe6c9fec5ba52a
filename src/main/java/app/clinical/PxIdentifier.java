/*
 * Value type pairing a unique id with an entity tag name, with XML reading and writing, id
 * remapping and value equality. fromXml and toXml both use the attributes "EntityId" and
 * "UniqueId", so a tag written by toXml reads back as an equal identifier. applyMapping replaces
 * the unique id through map keys of the form "tag~id" and leaves it unchanged when there is no
 * entry.
 */
package app.clinical;

import java.util.HashMap;

public final class PxIdentifier {
    public static String resolveMapped (String objectName, String uniqueId, HashMap<String, String> mapping) {
        // The key joins the two parts with '~', so "Drug" and "42" look up "Drug~42"; when there
        // is no entry, the original id is returned.
        String mappedId = mapping.get(objectName+"~"+uniqueId);
        if (mappedId != null) {
            return mappedId;
        } else {
            return uniqueId;
        }
    }
    public static PxIdentifier copyOf (PxIdentifier id) {
        String uniqueId = id.getUniqueId();
        String tagName = id.getTagName();
        return new PxIdentifier(uniqueId, tagName);
    }

    private String uniqueId = "";
    private String tagName = "";
    public PxIdentifier() {
        super();
    }

    public static PxIdentifier fromXml (XmlTag refObj, String rootAlias) {
        XmlTag rootTag = refObj.getSingleChildNamed(rootAlias);
        // A missing child gives an identifier with empty fields instead of null.
        if (rootTag == null) {
            return new PxIdentifier("", "");
        }
        String tagName = rootTag.getAttribute("EntityId", "");
        String uniqueId = rootTag.getAttribute("UniqueId", "");
        return new PxIdentifier(uniqueId, tagName);
    }

    public String getTagName() {
        return tagName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean hasTagName() {
        return !StringUtils.isNullOrEmpty(tagName);
    }

    public boolean matchesTagName(String testTagName) {
        return tagName.equals(testTagName);
    }

    public PxIdentifier(String uniqueId, String tagName) {
        this.uniqueId = uniqueId;
        this.tagName = tagName;
    }

    @Override
    public boolean equals(Object pxIdToCompare) {
        // Both fields are compared null-safely; hashCode combines the same two fields, so equal
        // identifiers hash alike.
        if (this == pxIdToCompare) {
            return true;
        }
        if (pxIdToCompare == null) {
            return false;
        }
        if (getClass() != pxIdToCompare.getClass()) {
            return false;
        }
        PxIdentifier otherId = (PxIdentifier)pxIdToCompare;
        String otherUniqueId = otherId.getUniqueId();
        String otherTagName = otherId.getTagName();
        return StringUtils.equalsNullSafe(uniqueId, otherUniqueId) &&
            StringUtils.equalsNullSafe(tagName, otherTagName);
    }

    public void applyMapping(HashMap<String, String> mapping) {
        // This changes uniqueId and therefore hashCode, so an identifier should not be remapped
        // while it is a key in a hash map or set.
        uniqueId = resolveMapped(tagName, uniqueId, mapping);
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = (31 * result) + (tagName == null ? 0 : tagName.hashCode());
        result = (31 * result) + (uniqueId == null ? 0 : uniqueId.hashCode());
        return result;
    }

    public XmlTag toXml (XmlTag parent, String name) {
        XmlTag subTag = new XmlTag(name, parent);
        subTag.setAttribute("EntityId", tagName);
        subTag.setAttribute("UniqueId", uniqueId);
        return subTag;
    }

    @Override
    public String toString() {
        return StringBuilders.concat("PxUniqueIdAndTagName{uid='", uniqueId,
                                     "', tagName='", tagName, "'}");
    }

}
