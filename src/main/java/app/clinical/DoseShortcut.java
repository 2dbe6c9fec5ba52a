/*
 * A dose shortcut record pairing a shortcut text with a dose, plus creation and deletion
 * timestamps, the users involved and an equivalent-times string, mapped to and from XML attributes
 * of the same names. A record counts as deleted once its deletion date is not the null date.
 * getAllShortcuts fetches stored records from the database service using the number 83, the same
 * value getRevision returns.
 */
package app.clinical;

public class DoseShortcut extends RefreshableScreen
{
    private String shortcut = "";
    private String dose = "";
    private DateTime created = DateTime.now();
    /**
     * The null date means not deleted; isDeleted tests this field alone.
     */
    private DateTime deletedDate = DateTime.nullDate();
    private String createdBy = "";
    private String deletedBy = "";
    private String equivalentTimes = "";
    
    public boolean isDeleted() { return !deletedDate.isNull(); }
    
    public static SmartList<DoseShortcut> getAllShortcuts()
    {
        SmartList<DoseShortcut> allShortcuts = DatabaseService.getInstance().getEntities(83);

        return allShortcuts;
    }

    @Override
    public void readFields(XmlTag parent)
    {

        shortcut = parent.getAttributeValue("Shortcut");
        dose = parent.getAttributeValue("Dose");
        // Both timestamps use the legacy date-time reader, and writeFields writes them back with
        // setDateTimeAttr.
        created = parent.getDateTimeAttrLegacy("Created");
        deletedDate = parent.getDateTimeAttrLegacy("Deleted");
        createdBy = parent.getAttributeValue("CreatedBy");
        deletedBy = parent.getAttributeValue("DeletedBy");
        equivalentTimes = parent.getAttributeValue("EquivalentTimes");
    }

    @Override
    public void writeFields(XmlTag parent, boolean isForDiagnostics)
    {            
        parent.setAttribute("Shortcut", shortcut);
        parent.setAttribute("Dose", dose);
        parent.setDateTimeAttr("Created",created);
        parent.setDateTimeAttr("Deleted",deletedDate);
        parent.setAttribute("CreatedBy",createdBy);
        parent.setAttribute("DeletedBy",deletedBy);
        parent.setAttribute("EquivalentTimes",equivalentTimes);
    }        

    @Override
    public String getStatusText()
    {
        return Localizer.translateSimple("Dose Shortcut");
    }

    public String getDose()
    {
        return dose;
    }
    
    public String getShortcut()
    {
        return shortcut;
    }
      
    @Override
    public boolean hasPendingChanges()
    {
        boolean result = !isDeleted();
        return result;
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
    public String getTagName() { return "DoseShortcut"; }

    @Override
    public int getRevision() { return 83; }
}
