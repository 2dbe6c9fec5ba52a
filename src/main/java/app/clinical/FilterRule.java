/*
 * Decides whether a notification summary passes a rule loaded from stored criteria. onLoaded must
 * run before matches to fill the fields; an allowedTypes or scope left null places no limit.
 * matches returns false at the first of its three checks that fails.
 */
package app.clinical;

import java.util.List;

public final class FilterRule extends ItemFilter
{
  private String                     filterName  = "";
  private boolean                      matchOnly         = false;
  private List<? extends ShortCodeProvider> allowedTypes = null;
  private WidgetCollection             scope       = null;
  private ExtendedHashSet<Long>  dateRange   = null;

  /**
   * Uses the summary's details, but when their offset is positive it looks up a range by total and
   * count instead. It then requires addAll with allowedTypes to return true and the scope to
   * contain the details.
   */
  private boolean matchesPattern(NotificationSummary aSummary)
  {
    RootNodeSource intersect = aSummary.getDetails();
    if (intersect.getOffset() > 0)
    {
      intersect = DatabaseAccessor.getInstance().
                  findRange(intersect.getTotal()
                       , intersect.getCount());
    }

    return (allowedTypes == null
           || intersect.addAll(allowedTypes))
        && (scope == null || scope.containsWidget(intersect));
  }

  @Override
  public void onLoaded()
  {
    // Criteria slots are read by position: 0 the name, 1 the match-only flag, 2 the index of the
    // record whose children become allowedTypes, 3 the scope name and 4 the set of longs.
    AgeCriteria rule = getCriteria();

    filterName = rule.getAgeUnitLabel(0);

    matchOnly = rule.isAgeSet(1);

    int class0Index = rule.getAgeUnitValue(2);
    ShortCodeProvider class0Record = DatabaseAccessor.getInstance()
                         .findByIndex(class0Index);

    if (class0Record != null)
    {
      allowedTypes = DatabaseAccessor.getInstance()
                     .findChildren(class0Record);
    }

    String codeField = rule.getAgeUnitLabel(3);
    if (!StringUtils.isEmpty(codeField))
    {
      scope = DatabaseAccessor.getInstance().findByName(codeField);
    }

    dateRange = ItemFilter.readLongs(rule, 4);
  }

  @Override
  public boolean matches(NotificationSummary aSummary, TreeNode aEvent)
    throws ServiceException
  {
    if (!matchesPattern(aSummary))
    {
      return false;
    }

    if (!matchesIds(aSummary, dateRange))
    {
      return false;
    }
    else if (!matchesRepeatOrAcute(aSummary, matchOnly, filterName))
    {
      return false;
    }

    return true;
  }
}
