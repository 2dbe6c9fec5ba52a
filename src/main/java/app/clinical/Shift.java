/*
 * Staff shift record exchanged as XML under the tag Shift: staff id, shift date, optional ad hoc
 * start and end times, a preset id and a deleted flag. applyData and getData route through the
 * base class's processXml and toSendRecord. It is never reported online or synchronised, and is
 * selectable only while ObsMode is enabled.
 */
package app.clinical;

public class Shift extends BaseRecord
{
    private String staffUniqueId = "";
    private DateTime shiftDate = null;
    private DateTime adHocStartTime = null;
    private DateTime adHocEndTime = null;
    private String shiftPresetUniqueId = "";
    boolean deleted = false; //Flag so that current shift won't be indicated


    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new Shift();
    }


    @Override
    public String getTagName()
    {
        return "Shift";
    }


    @Override
    public int getValue()
    {
        return 419;
    }


    @Override
    public void readFields(XmlTag src)
    {
        staffUniqueId = src.getAttributeOrEmpty("StaffUniqueId");
        // ShiftDate uses the legacy date reader and is written only when present; the ad hoc times
        // are written only when not null.
        shiftDate = src.getDateTimeLegacy("ShiftDate");
        adHocStartTime = src.getDateTime("AdHocStartTime");
        adHocEndTime = src.getDateTime("AdHocEndTime");
        shiftPresetUniqueId = src.getAttributeOrEmpty("ShiftPresetUniqueId");
        deleted = src.getBooleanAttr("deleted");
    }


    @Override
    public void writeFields(XmlTag dst, boolean def)
    {
        dst.setAttribute("StaffUniqueId", staffUniqueId);
        dst.setDateTimeIfPresent("ShiftDate", shiftDate);
        dst.setDateTimeIfNotNull("AdHocStartTime", adHocStartTime);
        dst.setDateTimeIfNotNull("AdHocEndTime", adHocEndTime);
        dst.setAttribute("ShiftPresetUniqueId", shiftPresetUniqueId);
        dst.setYesFlag("deleted", deleted);
    }


    @Override
    public SmartList<String> getSearchFields()
    {
        // The unique id is the only search field.
        SmartList<String> ret = new SmartList<String>();
        ret.add(getUniqueId());
        return ret;
    }


    @Override
    public void applyData(XmlTag data)
    {
        processXml(data);
    }


    @Override
    public XmlTag getData()
    {
        return toSendRecord();
    }


    @Override
    public boolean hasPendingChanges()
    {
        StaffRole role = AppState.getUserSession().getCurrentRole();

        // True only when the shift's staff id equals the current role's id and the shift is not
        // flagged deleted.
        return staffUniqueId.equals(role.getRoleId()) && !deleted;
    }


    @Override
    public boolean isSelectable()
    {
        return ObsMode.isObsEnabled();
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
        return "Shift";
    }


    @Override
    public int getRevision()
    {
        return 68;
    }
}
