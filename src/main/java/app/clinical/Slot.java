/*
 * Holds one bookable slot read from XML: its start, end, slot type and id. It also holds the
 * clinic session it belongs to, which setEvent supplies. The organisation and location name are
 * resolved through that session's staff member and branch. BY_START orders slots by start time.
 */
package app.clinical;

public class Slot {

	private DateTime start = null;
	private DateTime end = null;
	private SlotType slotType = null;
	private String slotId = "";

    /**
     * Sorts by start time; slots read without a Start attribute carry whatever
     * getDateTimeAttrLegacy returns.
     */
    public static final SortKeyComparator<Slot> BY_START = new SortKeyComparator<Slot>() {
        @Override
        public Comparable primaryKey(Slot slot) {
            return slot.getStart();
        }
    };

    /**
     * Must be set via setEvent before getUnit or getLocationName is called, since both dereference
     * it.
     */
    private ClinicSession event = null;

    /**
     * Looks up the session's branch in the slot's organisation; null when that branch is not
     * found.
     */
    public String getLocationName() {
        Branch branch = getUnit().findBranch(
                getEvent().getBranchUniqueId());
        if(branch == null) {
            return null;
        }
        return branch.getName();
    }
    
    public ClinicSession getEvent() {
        return(event);
    }

    public DateTime getEnd() {
        return(end);
    }
    
    public DateTime getStart() {
        return(start);
    }
    
    /**
     * Prefers the staff member's own organisation. When that is null, it looks the organisation up
     * by the staff member's org id in the background patient's organisations.
     */
    public Organisation getUnit() {
        StaffRole staffMember = getEvent().getStaffMember();
        Organisation unit = staffMember.getOrganisation();
        if(unit == null) {
            unit = Session.getBackgroundPatient().findOrganisation(
                    staffMember.getOrgId());
        }
        return unit;
    }

    public String getSlotId() {
        return(slotId);
    }
	
	public SlotType getSlotType() {
		return(slotType);
	}
	
	/**
	 * Empty string when no slot type was read.
	 */
	public String getSlotTypeName() {
		SlotType slotType = getSlotType();
		if (slotType != null) {
			return slotType.getDisplayName();
		}
		return("");
	}

    /**
     * slotType is set only when a SlotType child exists; otherwise it keeps its current value.
     * SlotId falls back to an empty string.
     */
    public void readFields(XmlTag tagSlot) {
		this.start = tagSlot.getDateTimeAttrLegacy("Start");
		this.end = tagSlot.getDateTimeAttrLegacy("End");

		tagSlot.getAttributeValue("Details");
		tagSlot.getAttributeValue("PatientUniqueId");
		tagSlot.getAttributeValue("PatientName");
		tagSlot.getIntOr("Colour", -1);
		tagSlot.getIntOr("Status", -1);

		slotId = tagSlot.getAttribute("SlotId", "");

		XmlTag tagSlotType = tagSlot.getSingleChildNamed("SlotType");
		if (tagSlotType != null) {
			this.slotType = SlotType.fromRecord(tagSlotType);
		}
	}
	
    public void setEvent(ClinicSession event) {
        this.event = event;
    }
}
