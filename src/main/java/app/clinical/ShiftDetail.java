/*
 * Records one staff member's shift at a location or specialty, with start and end times, who
 * created and who ended it, and a team id. getSearchFields turns the ids into "Key=uid." tokens,
 * and the static finders rebuild the same tokens, join them with ";" and query the database index,
 * optionally keeping only shifts that have started but not yet ended. endShifts closes shifts on a
 * background task by stamping each end time and saving the record. Description text prefers the
 * place over the specialty when both are set.
 */
package app.clinical;

public class ShiftDetail extends BaseRecord implements ResultHandler
{
    /**
     * Used by queryByUids to keep only shifts for which isOpenEnded is true.
     */
    private static final KeyExtractor<Boolean, ShiftDetail> openEndedKey=new KeyExtractor<Boolean, ShiftDetail>()
    {
        @Override
        public Boolean keyOf(final ShiftDetail shiftDetail)
        {
            return shiftDetail.isOpenEnded();
        }
    };

    public static final KeyExtractor<String,ShiftDetail> staffMemberKey=new KeyExtractor<String, ShiftDetail>()
    {
        @Override
        public String keyOf(final ShiftDetail shiftDetail)
        {
            return shiftDetail.getStaffMemberUid();
        }
    };

    /**
     * Orders shifts by start time, breaking ties by end time.
     */
    public static final SortKeyComparator<ShiftDetail> sortKey=new SortKeyComparator<ShiftDetail>()
    {
        @Override
        public Comparable primaryKey(final ShiftDetail shiftDetail)
        {
            return shiftDetail.getStartTime();
        }

        @Override
        public Comparable secondaryKey(final ShiftDetail shiftDetail)
        {
            return shiftDetail.getEndTime();
        }
    };

	@Override
	public int getValue() {
        return 474;
    }

	@Override
	public ShiftDetail newEmptyInstance() {
        return new ShiftDetail();
    }

    @Override
    public String getTagName()
    {
        return "ShiftDetail";
    }

    /**
     * These start empty, but readFields falls back to "ffffffffffffffff" for a missing attribute
     * instead.
     */
    private String unitUid = "", shiftUid = "", placeUid = "", pcSpecialtyUid = "";
    private DateTime startTime = DateTime.unset(), endTime = DateTime.unset();
    /**
     * Both get a now-stamp when the object is built; readFields then overwrites them from the
     * record.
     */
    private ContextValue created = ContextValue.ofNow(), endedSet = ContextValue.ofNow();
    private DateTime touchTime = DateTime.now();
    private String staffMemberUid = "";
    private String recordId = "";

    /**
     * Builds a search token, e.g. puid "s9" gives "Specialty=s9."; teamText, cxText and placeText
     * use the same shape.
     */
    private static String specialtyText(String puid)
    {
        return StringBuilders.concat("Specialty=", puid, ".");
    }

    private static String teamText(String puid)
    {
        return StringBuilders.concat("Team=", puid, ".");
    }

    /**
     * Once the end time is set, isOpenEnded turns false and the shift no longer matches open-ended
     * queries.
     */
    private void resetEndTimes()
    {
        endTime = DateTime.now();
        endedSet = ContextValue.ofCurrentUser();
    }

    /**
     * Runs as a background task, so the caller returns before any save happens and must not change
     * the list in the meantime. Each shift is stamped and saved in list order; the second runnable
     * passed does nothing.
     */
    public static void endShifts(final SmartList<ShiftDetail> shifts)
    {
        BackgroundTasks.runAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    for (int i = 0, size = shifts.size(); i < size; i++) {
                        final ShiftDetail shiftDetail = shifts.get(i);
                        shiftDetail.resetEndTimes();
                        SaveEntityJob.save(shiftDetail);
                    }
                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                }
            }, "Ending shift details");
    }

    /**
     * Example: place "p1" and team "t1" give the key "Team=t1.;Place=p1.", and only open-ended
     * shifts are returned.
     */
    public static SmartList<ShiftDetail> findByPlaceAndTeam(String placeUid, String teamUid)
    {
        return queryByUids(SmartList.of(teamText(teamUid), placeText(placeUid)), true);
    }

    /**
     * Here the specialty token comes first, e.g. "Specialty=s1.;Team=t1.", and ended shifts are
     * dropped.
     */
    public static SmartList<ShiftDetail> findBySpecialtyAndTeam(String pcSpecialtyUid, String teamUid)
    {
        return queryByUids(SmartList.of(specialtyText(pcSpecialtyUid), teamText(teamUid)), true);
    }

    public static SmartList<ShiftDetail> findByTeam(String teamUid)
    {
        return queryByUids(SmartList.singleton(teamText(teamUid)), true);
    }

    private static String cxText(String cxUid)
    {
        return StringBuilders.concat("Cx=", cxUid, ".");
    }

    private static String placeText(String placeUid)
    {
        return StringBuilders.concat("Place=", placeUid, ".");
    }

    /**
     * Joins the tokens with ";" into one index key and fetches the matches; when openEndedOnly is
     * set, only those whose openEndedKey is TRUE are kept.
     */
    private static SmartList<ShiftDetail> queryByUids(SmartList<String> partialUids, boolean openEndedOnly)
    {
        final String searchKey = SmartList.join(partialUids, ";");
        final SmartList<ShiftDetail> shiftDetails = DatabaseService.getInstance().findByIndexKey(104, searchKey);
        return openEndedOnly ? SmartList.filterEquals(shiftDetails, Boolean.TRUE, openEndedKey) : shiftDetails;
    }

    /**
     * Unlike the team finders, this returns ended shifts as well.
     */
    public static SmartList<ShiftDetail> findByCx(String staffUid)
    {
        return queryByUids(SmartList.singleton(cxText(staffUid)), false);
    }

    public String getStaffMemberUid()
    {
        return staffMemberUid;
    }

    public String getRecordId()
    {
        return recordId;
    }

    /**
     * Missing uid attributes fall back to "ffffffffffffffff", missing times to unset and a missing
     * DtTouch to null; Created and EndedSet are read through their own prefixed loaders.
     */
    @Override
    public void readFields(XmlTag record) {
        this.unitUid=record.getAttribute("UnitUid", "ffffffffffffffff");
        this.shiftUid=record.getAttribute("ShiftUid", "ffffffffffffffff");
        this.placeUid=record.getAttribute("PlaceUid", "ffffffffffffffff");
        this.pcSpecialtyUid=record.getAttribute("PcSpecialtyUid", "ffffffffffffffff");
        this.startTime=record.getDateTimeOrAttr("DtStart", DateTime.unset());
        this.endTime=record.getDateTimeOrAttr("DtEnded", DateTime.unset());
        this.created.loadDefault(record, "Created");
        this.endedSet.loadDefault(record, "EndedSet");
        this.touchTime=record.getDateTimeOrAttr("DtTouch", null);
        this.staffMemberUid=record.getAttribute("StaffMemberUid", "ffffffffffffffff");
        this.recordId=record.getAttribute("Id", "");
    }

    /**
     * Gives "22:00 onwards" style text when the end is empty, otherwise "start - end", with both
     * forms localized.
     */
    public String getTimeRangeText()
    {
        final String startText = startTime.toDisplayString();
        if (endTime.isEmpty()) {
            return Localizer.formatObjectInContext("{0} onwards", "0 = time (or date and time)", startText);
        } else {
            final String endText = endTime.toDisplayString();
            return Localizer.formatTwoObjectsInContext("{0} - {1}", "0 & 1 = time (or date and time)", startText, endText);
        }
    }

    /**
     * True only when a start time is set and no end time is set; a shift with neither time set is
     * not open-ended.
     */
    public boolean isOpenEnded()
    {
        return !startTime.isUnset() && endTime.isUnset();
    }

    /**
     * recordId is treated as a team id here, matching the Team= token that getSearchFields builds
     * from it.
     */
    public String getRecordIdText()
    {
        return Team.getNameByUniqueId(recordId);
    }

    public void setCreated(final ContextValue created)
    {
        this.created = created;
    }

    public void setEndTime(final DateTime endTime)
    {
        this.endTime = endTime;
    }

    public void setStartTime(final DateTime startTime)
    {
        this.startTime = startTime;
    }

    public void setEndedSet(final ContextValue endedSet)
    {
        this.endedSet = endedSet;
    }

    public void setPcSpecialtyUid(final String pcSpecialtyUid)
    {
        this.pcSpecialtyUid = pcSpecialtyUid;
    }

    public void setPlaceUid(final String placeUid)
    {
        this.placeUid = placeUid;
    }

    /**
     * Passes the same defaults that readFields falls back to, so attribute names and defaults must
     * match between the two methods.
     */
    @Override
    public void writeFields(XmlTag record, boolean isStore) {
        record.setAttributeIfChanged("UnitUid", this.unitUid, "ffffffffffffffff");
        record.setAttributeIfChanged("ShiftUid", this.shiftUid, "ffffffffffffffff");
        record.setAttributeIfChanged("PlaceUid", this.placeUid, "ffffffffffffffff");
        record.setAttributeIfChanged("PcSpecialtyUid", this.pcSpecialtyUid, "ffffffffffffffff");
        record.setDateTimeAttr("DtStart", this.startTime);
        record.setDateTimeAttr("DtEnded", this.endTime);
        this.created.saveWithPrefix(record, "Created");
        this.endedSet.saveWithPrefix(record, "EndedSet");
        record.setDateTimeAttr("DtTouch", this.touchTime);
        record.setAttributeIfChanged("StaffMemberUid", this.staffMemberUid, "ffffffffffffffff");
        record.setAttributeIfChanged("Id", this.recordId, "");
    }

    public void setStaffMemberUid(final String staffMemberUid)
    {
        this.staffMemberUid = staffMemberUid;
    }

    public void setRecordId(final String recordId)
    {
        this.recordId = recordId;
    }

    public void setUnitUid(final String unitUid)
    {
        this.unitUid = unitUid;
    }

    /**
     * Example: staff "s1", specialty "x1", team "t1" and place "p1" give "Cx=s1.",
     * "Specialty=x1.", "Team=t1." and "Place=p1."; the finders search with these same tokens.
     */
    @Override
    public SmartList<String> getSearchFields()
    {
        return SmartList.of(cxText(staffMemberUid), specialtyText(pcSpecialtyUid), teamText(recordId), placeText(placeUid));
    }

    @Override
    public boolean isSelectable()
    {
        return ObsMode.isObsEnabled();
    }

    @Override
    public String getStatusText()
    {
        return "Shift Detail";
    }

    /**
     * Returns "Unknown staff member" when no role matches staffMemberUid. Otherwise it uses the
     * location wording if placeUid is set and the specialty wording if not, the same priority
     * getPlaceOrSpecialtyText follows.
     */
    public String getDescription()
    {
        final StaffRole staffRole = StaffRole.findByUniqueId(staffMemberUid);
        if (staffRole == null) {
            return Localizer.translateSimple("Unknown staff member");
        }
        final String staffMemberName = staffRole.getPerson().getFullName();
        final String placeOrSpecialtyText = getPlaceOrSpecialtyText();
        final String timeRangeText = getTimeRangeText();

        if (!ClinicalEntity.isUniqueIdUnset(placeUid)) {
            return Localizer.formatThreeObjectsInContext("{0} (location \"{1}\", {2})", "0 = staff member name, 1 = location, 2 = time range (e.g. '22:00 onwards' or '12:00 - 29 Dec 2020 02:00')", staffMemberName, placeOrSpecialtyText, timeRangeText);

        } else {
            return Localizer.formatThreeObjectsInContext("{0} (specialty \"{1}\", {2})", "0 = staff member name, 1 = specialty, 2 = time range (e.g. '22:00 onwards' or '12:00 - 29 Dec 2020 02:00')", staffMemberName, placeOrSpecialtyText, timeRangeText);
        }
    }

    @Override
    public int getRevision()
    {
        return 104;
    }

    @Override
    public boolean isOnline()
    {
        return true;
    }

    /**
     * Counts as pending until the end time is set.
     */
    public boolean hasPendingChanges()
    {
        return endTime.isUnset();
    }

    public DateTime getEndTime()
    {
        return endTime;
    }

    public DateTime getStartTime()
    {
        return startTime;
    }

    public PrunitChoice getPcSpecialty()
    {
        return PrunitChoice.getChoiceByUniqueId(pcSpecialtyUid);
    }

    public Location getPlace()
    {
        return Location.findByUniqueId(placeUid);
    }

    @Override
    public boolean isSynchronised()
    {
        return false;
    }

    /**
     * Tells the reference scanner to ignore the specialty uid.
     */
    @Override
    public void handleResult(final EntityReferenceScanner scanner)
    {
        scanner.addIgnoredKey(pcSpecialtyUid);
    }

    /**
     * Place wins over specialty; when neither is set, it logs a warning and returns a translated
     * "Unknown".
     */
    public String getPlaceOrSpecialtyText()
    {
        if (!ClinicalEntity.isUniqueIdUnset(placeUid)) {
            return Location.getDescriptionOrUnknown(placeUid);
        }
        if (!ClinicalEntity.isUniqueIdUnset(pcSpecialtyUid)) {
            return PrunitChoice.getChoiceName(pcSpecialtyUid);
        }
        Logger.logWarning("ShiftDetail [" + this.getUniqueId() + "] doesn't have PlaceUid or PcSpecialtyUid set.");
        return Localizer.translateSimple("Unknown");
    }

    public String getPlaceUid()
    {
        return placeUid;
    }
}
