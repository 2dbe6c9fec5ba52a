package app.clinical;

public final class FlagsRule extends MedicationFactory
{
  /**
   * The first parameter is a mask: 1 accepts active patients (registered and alive), 2 inactive
   * ones. The report default adds this rule with 1, so only active patients are reported. As for
   * every rule, the entry is true where the rule leaves the patient out: a report's patient meets
   * it while no entry is (ResultContext.isStopped).
   */
  @Override
  public void readInto(final ClinicalRecord record, final TreeNode node, final ResultContext context) throws ServiceException
  {
    final int mask = getSource().getAgeUnitValue(0);
    final boolean active = record.isActive();
    context.addEntry(getSource(), !(((mask & 1) > 0 && active) || ((mask & 2) > 0 && !active)));
  }
}
