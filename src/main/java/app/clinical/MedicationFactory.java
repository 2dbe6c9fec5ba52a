package app.clinical;

public abstract class MedicationFactory extends ReportBuilder
{
  /**
   * @return A new {@link FlagsRule} for type 1709, otherwise <code>null</code>.
   */
  public static ReportBuilder create(final AgeCriteria underTest)
  {
    ReportBuilder result = null;
    final int type = (int) underTest.getAgeComparison();

    // Any other comparison value returns null, so callers must handle a null result.
    if(type == 1709)
    {
      result = new FlagsRule();
    }

    return result;
  }
}
