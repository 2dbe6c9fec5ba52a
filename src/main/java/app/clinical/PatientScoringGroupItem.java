/*
 * Records a patient's exception against a scoring group item: the group and item ids, a read code,
 * an expiry date-time and a deletion state, all stored as XML attributes. Name, description, order
 * and flags come from the ScoringGroupItem found by item id, which is cached once a lookup returns
 * non-null. When the item is missing, these fall back to defaults such as 0, null or a translated
 * 'Unknown item'. Static key extractors and filters select items by inactivity (deleted or
 * expired) or by having expired recently.
 */
package app.clinical;

public class PatientScoringGroupItem extends AbstractEventLink implements RecordItem {

  /**
   * Id of the scoring group.
   */
  private String scoringGroupId = "";

  /**
   * The id used for the ScoringGroupItem lookup, and the value returned by getCode.
   */
  private String scoringGroupItemId = "";

  /**
   * Keys on scoringGroupItemId, since getCode returns that id; the read code in `code` is returned
   * by getReadCode.
   */
  public static final KeyExtractor<String, PatientScoringGroupItem> ITEM_ID_GETTER = new KeyExtractor<String, PatientScoringGroupItem>() {
    @Override
    public String keyOf(PatientScoringGroupItem item) {
      return item.getCode();
    }
  };


  /**
   * Holds the deletion date; any set date counts as deleted.
   */
  private ContextValue deletedState = new ContextValue();
  /**
   * Readcode associated with the scored item
   */
  private String code = "";
  /**
   * Date-time that the exception expires.
   */
  private DateTime dtExpiry = DateTime.empty();
  /**
   * Cached scoringGroupItem.
   */
  private ScoringGroupItem scoringGroupCache = null;

  /**
   * Constructs a new instance.
   */
  public PatientScoringGroupItem() {
  }

  /**
   * Sorts by expiry date-time, used as the comparator's primary key.
   */
  public static final SortKeyComparator<PatientScoringGroupItem> EXPIRY_ORDER = new SortKeyComparator<PatientScoringGroupItem>() {
    @Override
    public Comparable primaryKey(PatientScoringGroupItem item) {
      return item.dtExpiry;
    }
  };

  public static final KeyExtractor<Boolean, PatientScoringGroupItem> IS_INACTIVE_GETTER = new KeyExtractor<Boolean, PatientScoringGroupItem>() {
    @Override
    public Boolean keyOf(PatientScoringGroupItem item) {
      return item.isInactive();
    }
  };

  public static final KeyExtractor<Boolean, PatientScoringGroupItem> IS_EXPIRING_GETTER = new KeyExtractor<Boolean, PatientScoringGroupItem>() {
    @Override
    public Boolean keyOf(PatientScoringGroupItem item) {
      return item.isExpiringSoon();
    }
  };

  /**
   * Keeps items that are neither deleted nor expired.
   */
  public static SmartList<PatientScoringGroupItem> excludeInactive(SmartList<PatientScoringGroupItem> list) {
    return SmartList.filterEquals(list, Boolean.FALSE, IS_INACTIVE_GETTER);
  }

  /**
   * Keeps items whose expiry has passed but falls after the isExpiringSoon threshold.
   */
  public static SmartList<PatientScoringGroupItem> keepExpiringSoon(SmartList<PatientScoringGroupItem> list) {
    return SmartList.filterEquals(list, Boolean.TRUE, IS_EXPIRING_GETTER);
  }

  private String getScoringGroupName() {
    ScoringGroupItem scoredItem = getScoringGroup();
    if (scoredItem == null) {
      return Localizer.translateSimple("Unknown item");
    } else {
      return scoredItem.getName();
    }
  }

  public String getScoringGroupId() {
    return scoringGroupId;
  }

  /**
   * True if the scoring group item is unknown, else whether it matches the query.
   *
   * @param query ...
   * @return whether the item matches
   */
  @Override
  public boolean matches(ClinicalRecord query) {
    ScoringGroupItem groupItem = getScoringGroup();
    // With no group item found, the item matches every query.
    if (groupItem == null) {
      return true;
    }

    return groupItem.matches(query);
  }

  @Override
  public void readFields(XmlTag xml) {
    scoringGroupId = xml.getAttribute("ScoringGroupId", "");
    scoringGroupItemId = xml.getAttribute("ScoringGroupItemId", "");

    // Uses the same prefix as writeFields, so the deletion state survives a round trip.
    deletedState.loadDefault(xml, "PatientScoringGroupItemDeleted");

    code = xml.getAttribute("Code", "");
    dtExpiry = xml.getDateTimeNow("DtExpiry");
  }

  @Override
  public void writeFields(XmlTag xml, boolean forLocalPersist) {
    xml.setAttribute("ScoringGroupId", scoringGroupId);
    xml.setAttribute("ScoringGroupItemId", scoringGroupItemId);

    deletedState.saveWithPrefix(xml, "PatientScoringGroupItemDeleted");

    xml.setAttribute("Code", code);
    xml.setDateTimeAttr("DtExpiry", dtExpiry);
  }

  @Override
  public boolean isActive5() {
    // Tests the mask 2 in flags taken from the group item. With no group item the flags are 0, so
    // this is false.
    return BitFlags.isSet(getFlags(), 2L);
  }

  @Override
  public long getOrder() {
    ScoringGroupItem scoringGroup = getScoringGroup();
    if (scoringGroup == null) {
      return 0;
    }
    return scoringGroup.getOrder();
  }

  public String getReadCode() {
    return code;
  }

  @Override
  public String getCode() {
    return scoringGroupItemId;
  }

  @Override
  public long getFlags() {
    ScoringGroupItem scoringGroup = getScoringGroup();
    if (scoringGroup == null) {
      return 0;
    }
    return scoringGroup.getFlags();
  }

  /**
   * Returns a description of the item, its read code and its exception dates.
   *
   * @return description text.
   */
  @Override
  public String getName() {
    String conDateUdkName = getConDateUdk().getName();

    // Deletion wins over expiry. A deleted item shows its deletion date, an expired one its expiry
    // date, and any other item shows an empty status. An unknown read code gives an empty
    // description.
    String statusName;
    if (isDeleted()) {
      statusName = deletedState.getDate().getName();
    } else if (isExpired()) {
      statusName = dtExpiry.getName();
    } else {
      statusName = "";
    }

    ReadCode readCode = ReadCode.findByCode(code);
    String readCodeName = readCode != null ? readCode.getDescriptionText() : "";

    return Localizer.formatFourObjects("{0} - {1} - Exception: {2}-{3}", getScoringGroupName(), readCodeName, conDateUdkName, statusName);
  }

  @Override
  public ClinicalEntity newEmptyInstance() {
    return new PatientScoringGroupItem();
  }

  @Override
  public boolean isEnabled() {
    // getType returns 1 in this class, so isEnabled is true and isRequired false unless a subclass
    // overrides getType.
    return getType() == 1;
  }

  @Override
  public String getDescription() {
    ScoringGroupItem scoredItem = getScoringGroup();
    if (scoredItem == null) {
      return null;
    }

    return scoredItem.getDescription();
  }

  public DateTime getDtExpiry() {
    return dtExpiry;
  }


  public boolean isExpiringSoon() {
     // An item whose expiry is still in the future is never counted as expiring soon. A past
     // expiry counts only if it is after the DateTime.offset(-24, 10) point.
     return isExpired() && dtExpiry.isAfter(DateTime.offset(-24, 10));
  }

  @Override
  public boolean isRequired() {
    return getType() == 0;
  }

  public boolean isDeleted() {
    return DateTime.isSet(deletedState.getDate());
  }

  public boolean isInactive() {
    return isDeleted() || isExpired();
  }

  public boolean isExpired() {
    return dtExpiry.isBefore(DateTime.now());
  }

  public ScoringGroupItem getScoringGroup() {
    // Only a non-null lookup is cached, so a missing group item is searched again on every call.
    if (scoringGroupCache == null) {
      scoringGroupCache = ScoringGroupItem.findByUid(scoringGroupItemId);
    }
    return scoringGroupCache;
  }

  @Override
  public SmartList<PatientScoringGroupItemScore> getScores() {
    // Has the patient filter scores for a one-item list holding this item. getPatient must return
    // non-null.
    SmartList<PatientScoringGroupItem> list = SmartList.singleton(this);
    return getPatient().filterScoringItems(list);
  }

  @Override
  public String getTagName() {
    return "PatientScoringGroupItem";
  }

  @Override
  public long getType() {
    return 1;
  }

}
