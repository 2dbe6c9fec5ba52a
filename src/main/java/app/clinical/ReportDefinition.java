/*
 * Report definition record holding report ids, a where id and comparison, and a ~-separated
 * parameter string behind the AgeCriteria getters by index. The string is the stored form and
 * round-trips through readFields and writeFields. parameterList is its split form:
 * ensureParameterList builds it lazily, and a read resets it to null so the next access splits
 * again. The getters fetch one parameter text and parse it as a date, flag, number, float or
 * ;-separated list. Most of them return null, false or -1 for an index out of range.
 */
package app.clinical;

import java.util.List;

public final class ReportDefinition extends RefreshableScreen implements AgeCriteria, Summarizable
{
  private String uid = "";
  private String uidVersion = "";
  private long whereId = -1;
  private short whereComparison = -1;

  // Parameters, separated by ~
  private String parameters = "";
  /**
   * Null means the list is not yet split from parameters. addParameterText keeps both forms in
   * step by rejoining after each add.
   */
  private SmartList parameterList = null;

  private void ensureParameterList()
  {
    if (parameterList == null)
    {
      parseParameters();
    }
  }

  /**
   * Example: the parameter "A;B" yields the lookups for A and then B. A missing index gives an
   * empty list.
   */
  private List<ReadCode> parseCodes(final int index, boolean boolValue)
  {
    final String labels = getAgeUnitLabel(index);
    if (labels == null)
    {
      return new SmartList<ReadCode>();
    }

    List<ReadCode> codes = new SmartList<ReadCode>();
    final List lst = StringUtils.split(labels, ";");
    for (int i = 0; i < lst.size(); i++)
    {
      codes.add(ReadCode.findByCode((String) lst.get(i)));
    }
    return codes;
  }

  private void parseParameters()
  {
    parameterList = StringUtils.split(parameters, "~");
  }

  private void joinParameters()
  {
    parameters = SmartList.join(parameterList, "~");
  }

  /**
   * Negative or too-large indexes give null, which most callers here map to their own default.
   */
  @Override
  public String getAgeUnitLabel(int index)
  {
    ensureParameterList();
    if (index < 0 || index >= parameterList.size())
    {
      return null;
    }
    return (String) parameterList.get(index);
  }

  @Override
  public void readFields(XmlTag xml)
  {
    uid = xml.getAttributeValue("UidReport");
    uidVersion = xml.getAttributeValue("UidReportVersion");
    whereId = xml.getLong("WhereId");
    whereComparison = xml.getShort("WhereComparison");

    parameters = xml.getAttributeValue("Parameters");
    parameterList = null;
  }

  @Override
  public String getComparisonLabel()
  {
    return parameters;
  }

  @Override
  public Transform getAgeUnit(int index)
  {
    final String labels = getAgeUnitLabel(index);
    if (labels == null)
    {
      return null;
    }
    try
    {
      // Text that RelativeDate rejects is logged and yields null, the same as a missing index.
      return new RelativeDate(labels);
    }
    catch (ServiceException ex)
    {
      Logger.logError(ex);
      return null;
    }
  }

  @Override
  public void writeFields(XmlTag xml, boolean dataMessage)
  {
    xml.setAttribute("UidReport", uid);
    xml.setAttribute("UidReportVersion", uidVersion);
    xml.setLong("WhereId", whereId);
    xml.setShort("WhereComparison", whereComparison);
    xml.setAttribute("Parameters", parameters);
  }

  @Override
  public boolean isAgeSet(final int index)
  {
    final String labels = getAgeUnitLabel(index);
    if (labels == null)
    {
      return false;
    }
    return BitUtils.parseBoolean(labels);
  }

  @Override
  public SmartList<String> getSearchFields()
  {
    return SmartList.singleton(uidVersion);
  }

  @Override
  public int getCriteriaCount()
  {
    ensureParameterList();
    return parameterList.size();
  }

  @Override
  public void applyData(XmlTag xml)
  {
    processXml(xml);
  }

  @Override
  public XmlTag getData()
  {
    return toRecord(false);
  }

  @Override
  public int getVisibleCount()
  {
    return 3;
  }

  public void addParameter(int p)
  {
    addParameterText(String.valueOf(p));
  }

  /**
   * A value containing ~ would split into two parameters on the next parse, so it is logged and
   * dropped. The list is ensured first so that earlier parameters survive the rejoin. Example:
   * adding 5 to "a~b" gives "a~b~5".
   */
  public void addParameterText(String p)
  {
    // If value contains the delimiter, reject it
    if (p.indexOf("~") > -1)
    {
      Logger.logWarning("Parameter [" + p + "] contains the delimiter ~");
    }
    else
    {
      ensureParameterList();
      parameterList.add(p);
      joinParameters();
    }
  }

  public CodeFilter buildParameterSets(final int compoundIndex, final int radioIndex, final int secondIndex, final int thirdIndex, final int forthIndex, final int fifthIndex, final int booleanIndex)
  {
    // The first four indexes each name a parameter holding a ;-separated code list. booleanIndex
    // names a flag parameter that is read through isAgeSet.
    boolean boolValue = isAgeSet(booleanIndex);

    List<ReadCode> compounds = parseCodes(compoundIndex, boolValue);
    List<ReadCode> radios = parseCodes(radioIndex, boolValue);
    List<ReadCode> seconds = parseCodes(secondIndex, boolValue);
    List<ReadCode> thirds = parseCodes(thirdIndex, boolValue);

    return new CodeFilter(compounds, radios, seconds, thirds);
  }

  @Override
  public CodeFilter getAgeUnits()
  {
    // Parameters 1 to 4 supply the code lists and parameter 7 the flag; parameter 0 is not read
    // here.
    return buildParameterSets(1, 2, 3, 4, 5, 6, 7);
  }

  @Override
  public long getAgeValue(int index)
  {
    final String labels = getAgeUnitLabel(index);
    if (labels == null)
    {
      return -1;
    }

    return LongUtil.parseLongOrDefault(labels, -1);
  }

  public void setWhereId(long id)
  {
    whereId = id;
  }

  @Override
  public boolean hasPendingChanges()
  {
    final Report report = Report.findByUniqueId(uid);
    return report != null ? report.hasPendingChanges() : false;
  }

  @Override
  public long getAgeComparison()
  {
    return whereId;
  }

  @Override
  public List<Long> getAgeValues(int index)
  {
    // Unlike the other getters, this one passes the text on even when the index is missing.
    final String labels = getAgeUnitLabel(index);
    final List<Long> list = new SmartList<Long>();
    StringUtils.splitLongs(labels, ";", list);
    return list;
  }

  @Override
  public int getAgeUnitValue(int index)
  {
    final String labels = getAgeUnitLabel(index);
    if (labels == null)
    {
      return -1;
    }

    return IntUtil.parseIntOrDefault(labels, -1);
  }

  @Override
  public float getAgeFactor(int index)
  {
    // Text that is not a number makes parseFloat throw, and that case returns -1 like a missing
    // index, so it cannot be told apart from a stored -1.
    try
    {
      final String labels = getAgeUnitLabel(index);
      if (labels == null)
      {
        return -1;
      }
      return Float.parseFloat(labels);
    }
    catch (NumberFormatException ex)
    {
      return -1;
    }
  }

  @Override
  public long getAgeComparisonType()
  {
    return whereComparison;
  }

  @Override
  public CachedDataSummary getQuery()
  {
    return null;
  }

  @Override
  public boolean isOnline()
  {
    return false;
  }

  @Override
  public boolean isSynchronised()
  {
    return true;
  }

  @Override
  public String getStatusText()
  {
    return "ReportDefinition";
  }

  @Override
  public String getTagName()
  {
    return "ReportDefinition";
  }

  @Override
  public int getRevision()
  {
    return 91;
  }

}
