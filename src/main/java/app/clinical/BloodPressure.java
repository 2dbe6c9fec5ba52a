/*
 * Blood pressure template entry that stores a reading type, a laterality code, a body region code
 * and two display flags, and round-trips them through XML attributes in loadFields and saveFields.
 * The type supplies the systolic and diastolic code keys that findPairedReadings uses to pick two
 * observations from a list. It accepts them only if areReadingsPaired finds both present, not
 * deleted and close enough in time. getDisplayText builds the label from the same fields, and
 * toRecord copies type, laterality and body region into a BloodPressure2 record.
 */
package app.clinical;

public class BloodPressure extends CodedEntry
{
  private BloodPressureType type = BloodPressureType.UNSPECIFIED;
  private String laterality = "";
  private boolean showArrow = false;
  private boolean showDetailsButton = false;
  private String bodyRegion = "";
  private boolean isNewLaterality = false;

  /**
   * A null or deleted reading gives false without logging. The gap is counted in units of 60,000
   * ms, so the pair counts only when that count is zero in either direction.
   */
  public static boolean areReadingsPaired(VitalObservation obstSys, final VitalObservation obstDia)
  {
    if (obstSys != null && obstDia != null && obstSys.isDeleted() == false && obstDia.isDeleted() == false)
    {
      final long diff = DateTime.unitsBetween(obstSys.getDateTime(), obstDia.getDateTime(), 60 * 1000);
      if (Math.abs(diff) < 1)
      {
        return true;
      }
      else
      {
        Logger.log("Found systolic and diastolic blood pressure readings, but they were over a minute apart. Not using them.");
      }
    }
    return false;
  }

  /**
   * The key comes from the current type and is mapped through CodeMapping to the code that
   * observations carry.
   */
  private String getCodeName(boolean isSystolic)
  {
    final String keySys = type.getSystolicKey();
    final String key = isSystolic ? keySys : type.getDiastolicKey();
    return CodeMapping.getUniqueCode(key);
  }

  private boolean isLeftLaterality()
  {
    final String laterality = CodeMapping.getUniqueCode("LATERALITY_LEFT");
    return this.laterality.equals(laterality);
  }

  private boolean isRightLaterality()
  {
    final String laterality = CodeMapping.getUniqueCode("LATERALITY_RIGHT");
    return this.laterality.equals(laterality);
  }

  @Override
  public void loadFields(XmlTag xml)
  {
    super.loadFields(xml);
    // valueOf throws if the stored Type text is not a constant name, so the XML must hold names as
    // written by saveFields.
    this.type = BloodPressureType.valueOf(xml.getAttributeValue("Type"));
    this.laterality = xml.getAttributeValue("Laterality");
    this.showArrow = xml.getBooleanAttr("ShowArrow");
    this.showDetailsButton = xml.getBooleanAttr("ShowDetailsButton");

    this.bodyRegion = xml.getAttribute("BodyRegion", "");
    this.isNewLaterality = xml.getBooleanAttr("IsNewLaterality");
  }

  @Override
  public void saveFields(XmlTag xml)
  {
    super.saveFields(xml);
    xml.setAttribute("Type", type.name());
    xml.setAttribute("Laterality", laterality);
    xml.setYesFlag("ShowArrow", showArrow);
    xml.setYesFlag("ShowDetailsButton", showDetailsButton);

    xml.setAttribute("BodyRegion", bodyRegion);
    xml.setYesFlag("IsNewLaterality", isNewLaterality);
  }

  @Override
  public String getLabel()
  {
    return getDisplayText();
  }

  public BloodPressure2 toRecord()
  {
    final BloodPressure2 rec = new BloodPressure2();

    rec.setType(getType());
    // An empty laterality or body region leaves that record field unset instead of looking up an
    // empty code.
    if (!StringUtils.isEmpty(laterality))
    {
      rec.setLaterality(ReadCode.findByCode(laterality));
    }

    if (!StringUtils.isEmpty(bodyRegion))
    {
      rec.setBodyRegion(ReadCode.findByCode(bodyRegion));
    }

    return rec;
  }

  public Diagnosis createObservation(String text, Patient p, DateTime dt, String ctv3, long sys)
  {
    final Diagnosis o = super.createPromiseByDate(dt, p, ctv3, text);

    // set the standard units and decimal point associated with the code
    final NumberValidator nv = NumberValidator.forCode(ctv3);
    final String units = nv.getUnits();
    short dp = nv.getDecimalPlaces();
    o.setValueWithUnits(sys, units, new Long(dp));

    // set flag
    o.setComparator(4);

    return o;
  }

  public String getBodyRegion()
  {
    return bodyRegion;
  }

  @Override
  public EntityWidget createWrapper()
  {
    return new BpComponent(this);
  }

  /**
   * Example: a type with description D, an old-style laterality equal to the left code and no body
   * region gives the translated "D Blood Pressure (Left Arm)". With isNewLaterality set, any
   * non-empty laterality code is shown by its own description in brackets instead.
   */
  public String getDisplayText()
  {
    BloodPressureType t = getType();

    String text = (t != BloodPressureType.UNSPECIFIED ? (t.getDescription() + " ") : "") + Localizer.translateInContext("BP", "Blood Pressure");

    if (isNewLaterality)
    {
      if (!StringUtils.isEmpty(laterality))
      {
        text += " (" + ReadCode.findByCode(laterality).getDescriptionText() + ")";
      }
    }
    else
    {
      if (isLeftLaterality())
      {
        text += " " + Localizer.translateInContext("(Left Arm)", "Location of blood pressure reading");
      }
      else if (isRightLaterality())
      {
        text += " " + Localizer.translateInContext("(Right Arm)", "Location of blood pressure reading");
      }
    }

    if (!StringUtils.isEmpty(bodyRegion))
    {
      text += " (" + ReadCode.findByCode(bodyRegion).getDescriptionText() + ")";
    }

    return text;
  }

  public String getLaterality()
  {
    return laterality;
  }

  /**
   * Scans every observation. When several share a code, the last one wins. Returns null unless the
   * chosen pair passes areReadingsPaired.
   */
  public Pair<VitalObservation, VitalObservation> findPairedReadings(final SmartList<VitalObservation> result)
  {
    final String codeSys = getCodeName(true);
    final String codeDia = getCodeName(false);

    VitalObservation obsSys = null;
    VitalObservation obsDia = null;

    for (int i = 0; i < result.size(); i++)
    {
      VitalObservation o = result.get(i);
      final String code = o.getCodeObject().getCode();

      if (code.equals(codeSys))
      {
        obsSys = o;
      }

      if (code.equals(codeDia))
      {
        obsDia = o;
      }
    }

    if (areReadingsPaired(obsSys, obsDia))
    {
      return new Pair<VitalObservation, VitalObservation>(obsSys, obsDia);
    }

    return null;
  }

  public boolean isShowDetailsButton()
  {
    return showDetailsButton;
  }

  /** The hint shown in the empty entry, as on the add blood pressure screen. */
  public String getHintText()
  {
    return Localizer.translate("BP reading, e.g. 120 / 80");
  }

  public BloodPressureType getType()
  {
    return type;
  }

  /**
   * Saving is delegated to the record, which is given this entry together with the patient and
   * time.
   */
  public void populate(Patient patient, DateTime dateTime, BloodPressure2 bloodPressure)
  {
    bloodPressure.saveWithEvent(patient, this, dateTime);
  }

  @Override
  public int getPriority()
  {
    return 2;
  }

  @Override
  public String getTagName()
  {
    return "BloodPressure";
  }

}
