/*
 * Keeps a shift's start and end times, read from and written to the ShiftPresetStart and
 * ShiftPresetEnd values of its tag. The preset can be selected only while obs mode is enabled. It
 * always reports pending changes, offline and not synchronised.
 */
package app.clinical;

/**
 * Represents a preset containing a start and end time of a shift.
 */

public class ShiftPreset extends SelectableItem
{
    private DateTime shiftStart = null;
    private DateTime shiftEnd = null;

    @Override
    public void readFields(XmlTag cursor)
    {
        shiftStart = cursor.getDateTime("ShiftPresetStart");
        shiftEnd = cursor.getDateTime("ShiftPresetEnd");
    }

    @Override
    public void writeFields(XmlTag cursor, boolean onSave)
    {
        // Null times are skipped, so a preset without an end time writes only its start.
        cursor.setDateTimeIfNotNull("ShiftPresetStart", shiftStart);
        cursor.setDateTimeIfNotNull("ShiftPresetEnd", shiftEnd);
    }

    @Override
    public boolean isSelectable()
    {
        return(ObsMode.isObsEnabled());
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public int getRevision()
    {
        return(76);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new ShiftPreset();
    }

    @Override
    public boolean hasPendingChanges()
    {
        return true;
    }

    @Override
    public boolean isOnline()
    {
        return(false);
    }

    @Override
    public boolean isSynchronised()
    {
        return(false);
    }

    @Override
    public String getStatusText()
    {
        return("Shift preset");
    }

    @Override
    public int getValue()
    {
        return(417);
    }

    @Override
    public String getTagName()
    {
        return "ShiftPreset";
    }
}
