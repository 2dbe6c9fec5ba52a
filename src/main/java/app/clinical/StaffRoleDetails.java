/*
 * Holds a staff id and a password, which are read from and written to the StaffId and Passwd
 * attributes of an XML tag. applyData reuses readFields, getData returns toSendRecord, and only
 * the staff id is offered as a search field.
 */
package app.clinical;

public class StaffRoleDetails extends BaseEntity
{
    private String staffId  = null;
    private String password = null;

    @Override
    public void readFields(XmlTag tag)
    {
        staffId  = tag.getAttributeValue("StaffId");
        password = tag.getAttributeValue("Passwd");
    }

    @Override
    public void writeFields(XmlTag tag, boolean outbound)
    {
        tag.setAttribute("StaffId" , this.staffId);
        tag.setAttribute("Passwd"  , this.password);
    }

    @Override
    public SmartList<String> getSearchFields()
    {
        SmartList<String> result = new SmartList<String>();
        // The password is not included in the search fields.
        result.add(staffId);
        return result;
    }

    @Override
    public void applyData(XmlTag tag)
    {
        readFields(tag);
    }

    @Override
    public XmlTag getData()
    {
        return toSendRecord();
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setStaffId(String staff)
    {
        this.staffId = staff;
    }

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new StaffRoleDetails();
    }

    @Override
    public int getRevision()
    {
        return 42;
    }

    @Override
    public CachedDataSummary getQuery()
    {
        return null;
    }

    @Override
    public String getTagName()
    {
        return "StaffRoleDetails";
    }

}
