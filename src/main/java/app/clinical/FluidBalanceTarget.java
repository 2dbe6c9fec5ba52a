/*
 * Clinical event link for a fluid target: a type code, a target volume in millilitres and start
 * and end times, saved to an XML tag named FluidBalanceTarget and exposed through the
 * ProcessableItem getters.
 */
package app.clinical;

public class FluidBalanceTarget extends AbstractEventLink implements ProcessableItem
{

    @Override
    public boolean isOpen() {
        // Open exactly when getDirty() is true.
        return getDirty();
    }

    @Override
    public long getDuration() {
        // Returns the target volume, not a time span.
        return targetMillilitres;
    }

    @Override
    public DateTime getStartTime() {
        return DateTime.copyOf(dtStart);
    }

    @Override
    public String getDescription() {
        return FluidBalanceTargets.describeTarget(this);
    }
    
    @Override
    public int getType() {
        return type;
    }

    @Override
    public DateTime getEndTime() {
        return DateTime.copyOf(dtEnd);
    }

    /**
     * Pending while being inserted, or while its start is still in the future.
     */
    public boolean isPending() {
        return getInsertMode() || getStartTime().isFuture();
    }

    @Override
    public FluidBalanceTarget newEmptyInstance() {
        return new FluidBalanceTarget();
    }
    
    @Override
    public void readFields(XmlTag tag) {
        // A missing Type or TargetMillilitres reads as -1 and a missing time as null, replacing
        // the field defaults.
        type = tag.getIntOr("Type", -1);
        targetMillilitres = tag.getLongOr("TargetMillilitres", -1L);
        dtStart = tag.getDateTimeOrAttr("DtStart", null);
        dtEnd = tag.getDateTimeOrAttr("DtEnd", null);
    }
    
    @Override
    public void writeFields(XmlTag tag, boolean forUpdate) {
        tag.setInt("Type", type);
        tag.setLong("TargetMillilitres", targetMillilitres);
        tag.setDateTimeAttr("DtStart", dtStart);
        tag.setDateTimeAttr("DtEnd", dtEnd);
    }

    @Override
    public String getTagName() {
        return "FluidBalanceTarget";
    }

    public void setDtEnd(DateTime dtEnd) {
        this.dtEnd = dtEnd;
    }

    public void setDtStart(DateTime dtStart) {
        this.dtStart = dtStart;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTargetMillilitres(long targetMillilitres) {
        this.targetMillilitres = targetMillilitres;
    }
    /**
     * A new target has type 0, volume Long.MAX_VALUE, a start at construction time and an end at
     * DateTime.maxValue().
     */
    private int type = 0;
    private long targetMillilitres = Long.MAX_VALUE;
    private DateTime dtStart = DateTime.now();
    private DateTime dtEnd   = DateTime.maxValue();
}
