/*
 * Holds one parent-child link of a code hierarchy, with the child's position among its siblings,
 * and moves it between three forms. The forms are XML attributes through readFields and
 * writeFields, a binary record through write and read, and database rows of type 10 through
 * loadAll. PARENT_KEY and CHILD_KEY pull out either code for grouping or lookup, and
 * ORDER_COMPARATOR sorts siblings by position. write and read must keep the same field order (id,
 * parent, child, order), or a stored list is misread.
 */
package app.clinical;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Comparator;

/**
 * One link of the read code hierarchy: a parent code, a child code and the child's position
 * among the parent's children. Reference data (entity type 10), also kept as a binary list in
 * a stored object (SerializableCodeRelationList).
 */
public final class CodeRelation extends RefreshableScreen
{
    /**
     * Storage type of relations: loadAll queries by it and getRevision reports it, so records
     * written and read back share one type.
     */
    private static final int TYPE_CODE_RELATION = 10;

    /**
     * Keys a relation by its parent code, so a list can be grouped into each parent's children.
     */
    public static final KeyExtractor<String, CodeRelation> PARENT_KEY = new KeyExtractor<String, CodeRelation>()
    {
        @Override
        public String keyOf(CodeRelation relation)
        {
            return relation.getParentCode();
        }
    };

    /**
     * Keys a relation by its child code, so a code's parents can be found.
     */
    public static final KeyExtractor<String, CodeRelation> CHILD_KEY = new KeyExtractor<String, CodeRelation>()
    {
        @Override
        public String keyOf(CodeRelation relation)
        {
            return relation.getChildCode();
        }
    };

    /** Children in the order the hierarchy lists them. */
    public static final Comparator<CodeRelation> ORDER_COMPARATOR = new Comparator<CodeRelation>()
    {
        @Override
        public int compare(CodeRelation first, CodeRelation second)
        {
            // Integer.compare cannot overflow as a subtraction of two orders could; equal orders
            // compare as 0 with no further tie-break.
            return Integer.compare(first.order, second.order);
        }
    };

    /**
     * The codes start empty rather than null, because writeUTF throws on null and getSearchFields
     * would otherwise return nulls for a relation that was never read.
     */
    private String parentCode = "";
    private String childCode = "";
    private int order = 0;

    public static SmartList<CodeRelation> loadAll()
    {
        return DatabaseService.getInstance().getEntitiesByType(TYPE_CODE_RELATION);
    }

    public String getParentCode()
    {
        return parentCode;
    }

    public String getChildCode()
    {
        return childCode;
    }

    /** The binary form SerializableCodeRelationList stores: unique id, parent code, child code, order. */
    public void write(DataOutputStream os) throws IOException
    {
        // writeUTF throws on null, so the id goes through toSafeString first; read restores it as
        // a plain string in the same position.
        os.writeUTF(StringUtils.toSafeString(getUniqueId()));
        os.writeUTF(parentCode);
        os.writeUTF(childCode);
        os.writeInt(order);
    }

    public void read(DataInputStream is) throws IOException
    {
        setUniqueId(is.readUTF());
        parentCode = is.readUTF();
        childCode = is.readUTF();
        order = is.readInt();
    }

    @Override
    public void readFields(XmlTag xml)
    {
        parentCode = xml.getAttributeOrEmpty("ParentCode");
        childCode = xml.getAttributeOrEmpty("ChildCode");
        // Without an Order attribute the position is 0, the same as a new relation.
        order = xml.getIntOr("Order", 0);
    }

    @Override
    public void writeFields(XmlTag xml, boolean forSave)
    {
        xml.setAttribute("ParentCode", parentCode);
        xml.setAttribute("ChildCode", childCode);
        xml.setInt("Order", order);
    }

    /** Relations are found by either of their codes. */
    @Override
    public SmartList<String> getSearchFields()
    {
        return SmartList.of(parentCode, childCode);
    }

    @Override
    public XmlTag getData()
    {
        return toRecord(false);
    }

    @Override
    public int getRevision()
    {
        return TYPE_CODE_RELATION;
    }

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new CodeRelation();
    }

    @Override
    public String getTagName()
    {
        return "CodeRelation";
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    @Override
    public boolean isOnline()
    {
        return false;
    }

    @Override
    public boolean isSynchronised()
    {
        return false;
    }

    @Override
    public String getStatusText()
    {
        return getTagName();
    }

    @Override
    public String getPatientUniqueId()
    {
        return null;
    }

    @Override
    public boolean hasPendingChanges()
    {
        return true;
    }
}
