/*
 * Holds one score band of a patient's scoring group item: a lower and an upper bound, the score, a
 * code, a colour and descriptive text, all read from and written to XML attributes. Several
 * interface getters return the same fields under other names. The parent item is found on demand
 * by matching scoringGroupItemId against the patient's scoring items. Deletion is tracked by a
 * dated marker instead of by removing the record.
 */
package app.clinical;

import java.util.ArrayList;

public class PatientScoringGroupItemScore extends AbstractEventLink implements KeyedEntity, CodedItem
{
  /**
   * Unique id of the parent PatientScoringGroupItem; getScoringGroup matches it against the
   * patient's scoring items.
   */
  private String scoringGroupItemId = "";
  /**
   * The deleted marker starts with no date, so a new score is live. isScoreDeleted is true
   * whenever its date is set.
   */
  private ContextValue scoreDeleted = new ContextValue();

  private float upperBound = 0.0f;
  private float lowerBound = 0.0f;
  private String code = "";
  private float score = 0.0f;
  /**
   * Colour id, returned as the priority; it is -1 when absent, and writeFields passes -1 as the
   * setIntPair default.
   */
  private int colour = -1;
  private String friendDesc = "";
  /**
   * Returned as the unique number.
   */
  private int ordinal = 0;
  private String shortDesc = "";
  private CodeFilter requiredCodes = CodeFilter.empty();

  @Override
  public float getWidth()
  {
    // Width is the lower bound and height the upper bound. These match getWeight and
    // getMaxValue.
    return lowerBound;
  }

  @Override
  @SuppressWarnings("nls")
  public void readFields(final XmlTag from)
  {
    scoringGroupItemId = from.getAttribute("PatientScoringGroupItemId", "");
    // The deleted marker and the required codes load under their own prefixes, not as plain
    // attributes.
    scoreDeleted.loadDefault(from, "PatientScoringGroupItemScoreDeleted");

    upperBound = from.getFloat("upperBound");
    lowerBound = from.getFloat("lowerBound");
    code = from.getAttribute("Code", "");
    score = from.getFloat("Score");
    colour = from.getIntOr("colour", -1);
    friendDesc = from.getAttribute("FriendDesc", "");
    ordinal = from.getIntOr("Ordinal", 0);
    shortDesc = from.getAttribute("ShortDesc", "");
    requiredCodes.load(from, "RequiredCodes");
  }

  @Override
  public float getHeight()
  {
    return upperBound;
  }

  @Override
  @SuppressWarnings("nls")
  public void writeFields(final XmlTag to, final boolean system)
  {
    to.setAttribute("PatientScoringGroupItemId", scoringGroupItemId);

    scoreDeleted.saveWithPrefix(to, "PatientScoringGroupItemScoreDeleted");

    to.setFloat("upperBound", upperBound);
    to.setFloat("lowerBound", lowerBound);
    to.setAttribute("Code", code);
    to.setFloat("Score", score);
    to.setIntPair("colour", colour, -1);
    to.setAttribute("FriendDesc", friendDesc);
    to.setInt("Ordinal", ordinal);
    to.setAttribute("ShortDesc", shortDesc);

    requiredCodes.save(to, "RequiredCodes");
  }

  @Override
  public String getShortDescription()
  {
    return ScoringGroupItemScore.formatScoreRange(this);
  }

  @Override
  public String getDisplayName()
  {
    String flavour = friendDesc;

    // Falls back to the formatted score range only when the friendly text is blank and the parent
    // group is found and enabled; otherwise the blank friendly text is returned.
    if(StringUtils.isBlank(flavour))
    {
      PatientScoringGroupItem group = getScoringGroup();

      if(group != null && group.isEnabled())
      {
        flavour = getShortDescription();
      }
    }

    return flavour;
  }

  @Override
  public long getUniqueNumber()
  {
    return ordinal;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("nls")
  public String getCode()
  {
    return code;
  }

  @Override
  public float getScore()
  {
    return score;
  }

  @Override
  public String getTerm()
  {
    String preText = "ScoringGroupItemScore: " + getUniqueId();

    return ScoringGroupItemScore.describeCode(code, "", preText);
  }

  @Override
  public String getScoredItemId()
  {
    PatientScoringGroupItem item = getScoringGroup();

    // An empty string is returned when no parent group is found.
    return (item != null)
           ? item.getScoringGroupId()
           : "";
  }

  @Override
  public int getPriority()
  {
    return colour;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ClinicalEntity newEmptyInstance()
  {
    return new PatientScoringGroupItemScore();
  }

  public boolean isScoreDeleted()
  {
    // The score counts as deleted when the marker holds a set date.
    return DateTime.isSet(scoreDeleted.getDate());
  }

  @Override
  public float getWeight()
  {
    return lowerBound;
  }

  public PatientScoringGroupItem getScoringGroup()
  {
    Patient patient = getPatient();
    ArrayList<PatientScoringGroupItem> all = patient.getScoringItems();
    // Filters by the parent's unique id and returns the first match.
    SmartList<PatientScoringGroupItem> matches = SmartList.filterEquals(all, scoringGroupItemId, new KeyExtractor<String, PatientScoringGroupItem>()
    {
      @Override
      public String keyOf(final PatientScoringGroupItem underTest)
      {
        return underTest.getUniqueId();
      }
    });
    return matches.first();
  }

  public String getScoringGroupItemId()
  {
    return scoringGroupItemId;
  }

  @Override
  public String getSourceLabel()
  {
    String result = "";
    String code = getCode();
    // The label comes from a NumberValidator for the code; a code with no validator gives an empty
    // string.
    NumberValidator validator = NumberValidator.forCode(code);

    if(validator != null)
    {
      result = validator.getText();
    }

    return result;
  }

  @Override
  public CodeFilter getItemSource()
  {
    return requiredCodes;
  }

  @Override
  public float getMaxValue()
  {
    return upperBound;
  }

  @Override
  public boolean appliesTo(final ClinicalRecord query)
  {
    return false;
  }

  @Override
  @SuppressWarnings("nls")
  public String getTagName()
  {
    return "PatientScoringGroupItemScore";
  }

  @Override
  public UniqueIdentified getUniqueIdentity()
  {
    return null;
  }

  @Override
  public String getSystemName()
  {
    return null;
  }
}
