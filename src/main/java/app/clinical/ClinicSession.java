/*
 * Builds a clinic session from XML. readFields takes the id, start time, staff id, type and
 * branch, then parses each "Slot" child into a Slot that points back to this session and each
 * "Charge" child into a ChargeItem. The staff member object is not parsed; it is attached
 * afterwards through setStaffMember. getTotalCharge sums the parsed charges. The slot and charge
 * lists stay null until readFields runs.
 */
package app.clinical;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ClinicSession {
    private String branchUniqueId = "";
    private String staffUniqueId = null;

    private String type = null;

    private DateTime start = null;
    private SmartList<Slot> slots = null;
    private String sessionId = null;

    private StaffRole staffMember = null;
    private SmartList<ChargeItem> charges = null;


    public String getBranchUniqueId() {
        return branchUniqueId;
    }

    /**
     * When no staff member has been attached, this logs a warning naming the staff and session ids
     * and then returns null.
     */
    public StaffRole getStaffMember() {
        if (staffMember == null) {
            final String staffUniqueId = getStaffUniqueId();
            Logger.logWarning("Staff member [" + staffUniqueId
                    + "] is not cached on session ["
                    + getSessionId() + "]");
        }
        return staffMember;
    }


    public SmartList<Slot> getSlots() {
        return slots;
    }

    public String getStaffUniqueId() {
        return staffUniqueId;
    }

    /**
     * Starts from a zero with two decimal places and adds each charge's amount; for example,
     * charges of 10.50 and 4.25 give 14.75. The sum is then rewrapped as Money.
     */
    public Money getTotalCharge() {
        BigDecimal total = Money.zero();
        for (int i = 0, count = SmartList.sizeOf(charges); i < count; i++) {
            total = total.add(this.charges.get(i).getAmount());
        }
        return Money.fromBigDecimal(total);
    }


    /**
     * formatDecimals(2) shows two decimal places, prefixed with the delegate text from TimeLabels
     * whenever the result is not blank.
     */
    public String getTotalChargeText() {
        return getTotalCharge().formatDecimals(2);
    }

    public String getType() {
        return type;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void readFields(XmlTag xml) {
        this.sessionId = xml.getAttributeValue("SessionId");
        xml.getAttributeValue("Name");
        this.start = xml.getDateTimeAttrLegacy("Start");
        xml.getDateTimeAttrLegacy("End");
        this.staffUniqueId = xml.getAttributeValue("StaffUniqueId");
        this.type = xml.getAttributeValue("Type");
        xml.getAttributeOrEmpty("Site");
        xml.getLongOr("CB", 13434828L);
        xml.getLongOr("CT", 0);
        this.branchUniqueId = xml.getAttributeOrEmpty("BranchUniqueId");

        ArrayList slotList = xml.getChildrenNamed("Slot");
        int slotCount = slotList.size();
        this.slots = new SmartList<>(slotCount);
        for (int i = 0; i < slotCount; ++i) {
            XmlTag tag = (XmlTag) slotList.get(i);
            Slot slot = new Slot();
            slot.readFields(tag);
            // Each slot gets a back reference to this session, so slots can reach the session that
            // owns them.
            slot.setEvent(this);
            this.slots.add(slot);
        }
        ArrayList chargeList = xml.getChildrenNamed("Charge");
        int itemCount = chargeList.size();
        this.charges = new SmartList<>(itemCount);
        for (int i = 0; i < itemCount; ++i) {
            final XmlTag tag = (XmlTag) chargeList.get(i);
            // Charges are created as ChargeItem and filled through processXml, then cast back so
            // they can be kept in the typed list.
            final ClinicalEntity object = new ChargeItem();
            object.processXml(tag);
            this.charges.add((ChargeItem) object);
        }
    }

    public void setStaffMember(StaffRole staffMember) {
        this.staffMember = staffMember;
    }
}
