/*
 * Evaluates age and tree-position criteria for report building. check reads the comparison type
 * and one or two bound transforms from the builder's AgeCriteria, turns one node into bounds
 * through those transforms and compares the other node with them. For spec index 0 the boolean is
 * stored in the builder's extras map and reused on later calls. matches and matchesAge compare
 * plain numbers with one or two values, and evaluateWithBounds passes a Timestamped item's score
 * and duration to ComparisonUtils.
 */
package app.clinical;

import java.util.Map;

public final class ConditionEvaluator2
{
    /**
     * Stores result under five nested keys: the criteria's comparison label, then
     * getAgeComparison() * 100 + getAgeComparisonType(), the candidate id, the target id, and a
     * status of 1 for ready plus 2 for complete. For example, comparison 3 with type 7 on a ready,
     * incomplete source gives key 307 and status 1. Missing layers are created on the way down.
     */
    private static void cacheResult(boolean result, ReportBuilder resultSource,
            TreeNode candidate, TreeNode target)
    {
        long candidateId = candidate.getId();
        // Detailed status
        long status = 0;
        if (resultSource.isReady() == true)
        {
            status = status + 1;
        }
        if (resultSource.isComplete() == true)
        {
            status += 2;
        }

        AgeCriteria crit = resultSource.getSource();

        String extraSpec = crit.getComparisonLabel();
        long comparisonType = crit.getAgeComparisonType();
        long comp = crit.getAgeComparison() * 100 + comparisonType;
        long targetId = target.getId();
        Map<String, Map<Long, Map<Long, Map<Long, Map<Long, Boolean>>>>> extras = resultSource.getExtras();
        // Build extras
        Map<Long, Map<Long, Map<Long, Map<Long, Boolean>>>> compLayer;
        Map<Long, Map<Long, Map<Long, Boolean>>> candidateLayer;
        Map<Long, Map<Long, Boolean>> targetLayer;
        Map<Long, Boolean> statusLayer;
        {
            compLayer = extras.get(extraSpec);
            if (compLayer == null)
            {
                compLayer = new MultiValueMap<Long, Map<Long, Map<Long, Map<Long, Boolean>>>>();
                extras.put(extraSpec, compLayer);
            }
            candidateLayer = compLayer.get(new Long(comp));
            if (candidateLayer == null)
            {
                candidateLayer = new MultiValueMap<Long, Map<Long, Map<Long, Boolean>>>();
                compLayer.put(new Long(comp), candidateLayer);
            }
            targetLayer = candidateLayer.get(new Long(candidateId));
            if (targetLayer == null)
            {
                targetLayer = new MultiValueMap<Long, Map<Long, Boolean>>();
                candidateLayer.put(new Long(candidateId), targetLayer);
            }
            statusLayer = targetLayer.get(new Long(targetId));
            if (statusLayer == null)
            {
                statusLayer = new MultiValueMap<Long, Boolean>();
                targetLayer.put(new Long(targetId), statusLayer);
            }

            statusLayer.put(new Long(status), new Boolean(result));
        }
    }
  
    

    public static boolean evaluate(AgeCriteria crit, TreeNode candidate, TreeNode target)
        throws ServiceException
    {
        long comp = crit.getAgeComparisonType();
        Transform lowerSpec = crit.getAgeUnit(0);
        Transform upperSpec = crit.getAgeUnit(1);
        return compareValues(target, candidate, comp, lowerSpec, upperSpec, false, false, false);
    }

    
    /**
     * Must derive its keys exactly as cacheResult does or stored results are never found; returns
     * null as soon as any layer or the final entry is missing.
     */
    private static Boolean getCachedResult(ReportBuilder resultSource, TreeNode candidate, TreeNode target)
    {
        long candidateId = candidate.getId();
         // Detailed status
        long status = 0;
        if (resultSource.isReady() == true)
        {
            status = status + 1;
        }
        if (resultSource.isComplete() == true)
        {
            status += 2;
        }
        
        AgeCriteria crit = resultSource.getSource();

        String extraSpec = crit.getComparisonLabel();
        long comparisonType = crit.getAgeComparisonType();
        long comp = crit.getAgeComparison() * 100 + comparisonType;
        long targetId = target.getId();
        Map<String, Map<Long, Map<Long, Map<Long, Map<Long, Boolean>>>>> extras = resultSource.getExtras();
        // Look up extras
        Map<Long, Map<Long, Map<Long, Map<Long, Boolean>>>> compLayer;
        Map<Long, Map<Long, Map<Long, Boolean>>> candidateLayer;
        Map<Long, Map<Long, Boolean>> targetLayer;
        {
            compLayer = extras.get(extraSpec);
            if (compLayer == null)
            {
                return null;
            }
            candidateLayer = compLayer.get(new Long(comp));
            if (candidateLayer == null)
            {
                return null;
            }
            targetLayer = candidateLayer.get(new Long(candidateId));
            if (targetLayer == null)
            {
                return null;
            }
            Map<Long, Boolean> statusLayer = targetLayer.get(new Long(targetId));
            if (statusLayer == null)
            {
                return null;
            }
            Boolean cached = statusLayer.get(new Long(status));
            if (cached == null)
            {
                return null;
            }
            return cached;
        }
    }

    /**
     * Throws ServiceException for an operator ComparisonUtils does not support; otherwise the
     * result is ComparisonUtils.isOutOfRange on the two bounds, the score and the duration.
     */
    private static boolean applyOperator(int comparison, float q1, float q2, float score, long duration)
            throws ServiceException
    {
        boolean result = false;

        if (ComparisonUtils.isSupportedOperator(comparison) == false)
        {
            throw new ServiceException("Unexpected operator: [" + comparison + "]");
        }
        else
        {
            result = ComparisonUtils.isOutOfRange(comparison, q1, q2, score, duration);
        }

        return result;
    }

    /**
     * Each bound is null when its transform is null. Any comp other than 0, 4, 6, 7 or 8 throws
     * ServiceException.
     */
    private static boolean compareValues(TreeNode candidate, TreeNode target, long comp, Transform lowerSpec,
            Transform upperSpec, boolean isInHistory, boolean isReady, boolean recordOnly) throws ServiceException
    {
        // Compares the candidate with the bounds obtained by transforming the target
        boolean result;

        if (isInHistory)
        {
            // History mode replaces the target with the data source's current node before the bounds are
            // derived.
            target = DatabaseAccessor.getInstance().getConnection();
        }

        TreeNode upper = null;
        TreeNode lower;
        if (lowerSpec != null)  {
            lower = lowerSpec.transform(target);
        } else {
            lower = null;
        }

        if (upperSpec != null)  {
            upper = upperSpec.transform(target);
        }
        
        // For 7 the result depends on isReady: when false, candidate must be a child of lower;
        // when true, it must not be the same as lower. With recordOnly set, a leaf candidate is
        // rejected first.
        if (comp == 7L)  {
            
            if (recordOnly && candidate.isLeaf()) {
                return false;
            }
            
            if (isReady == false)  {
                result = candidate.isChildOf(lower);
            } else {
                result = !candidate.isSameAs(lower);
            }
        } else if (comp == 6L)  {
            result = candidate.isSameAs(lower);
        } else if (comp == 0L)  {
            result = candidate.equals(lower);
        } else if (comp == 8L)  {
            result = !candidate.isChildOf(lower);
        } else if (comp == 4L)  {

            // For 4 the candidate must differ from lower and match upper; when isReady is false,
            // the depth of upper is set to 1 first, changing the bound node itself.
            if (isReady == false)  {
                upper.setDepth(1);
            }

            result = !candidate.isSameAs(lower)
                    && candidate.isSameAs(upper);
        } else  {
            throw new ServiceException("Unexpected comparison: [" + comp + "]");
        }

        return result;
    }

    /**
     * Uses spec index 0, so calls through this overload always read and fill the cache.
     */
    public static boolean check(ReportBuilder resultSource, TreeNode candidate, TreeNode target) throws ServiceException
    {
        return check(resultSource, candidate, target, 0);
    }
    
     /**
      * Only unit index 0 uses the cache. A cached result is returned as is; otherwise the
      * computed result is stored before returning.
      */
     public static boolean check(ReportBuilder resultSource, TreeNode candidate, TreeNode target, int specIndex) throws ServiceException
    {
        Boolean cachedResult = specIndex == 0 ? getCachedResult(resultSource, candidate, target) : null;
        if (cachedResult != null)  {
            return cachedResult.booleanValue();
        }
        
        boolean result = checkStandard(resultSource, candidate, target, specIndex);
        if (specIndex == 0)  {
            cacheResult(result, resultSource, candidate, target);
        }

        return result;
    }

    /**
     * Passes the source's ready and complete flags as the isInHistory and isReady arguments of
     * compareValues, and passes the nodes in the order target, candidate. Types 4 and 5 also take
     * the unit at specIndex + 1 as the upper bound, so criteria using them need that second unit.
     */
    private static boolean checkStandard(ReportBuilder resultSource, TreeNode candidate,
            TreeNode target, int specIndex) throws ServiceException
    {
        AgeCriteria crit = resultSource.getSource();
        boolean isReady = resultSource.isReady();
        boolean isComplete = resultSource.isComplete();

        long comp = crit.getAgeComparisonType();

        Transform lowerSpec = crit.getAgeUnit(specIndex);
        Transform upperSpec = null;
        // Range comparisons use a second bound
        if (comp == 4L || comp == 5L) {
            upperSpec = crit.getAgeUnit(specIndex + 1);
        }

        return compareValues(target, candidate, comp, lowerSpec, upperSpec, isReady, isComplete, false);
    }

    /**
     * Tests current against q1, and against q2 for ranges: 0 is equal, 6 less than, 8 at most, 7
     * greater than, 9 at least, 4 inside the inclusive range q1..q2 and 5 outside it; any other
     * type throws ServiceException. Example: current 5 with type 4, q1 2 and q2 5 is true because
     * both ends count.
     */
    public static boolean matches(long current, long comp, long q1, long q2)
            throws ServiceException
    {

        if (comp == 0L) {
            return current == q1;
        } else if (comp == 6L) {
            return current < q1;
        } else if (comp == 8L) {
            return current <= q1;
        } else if (comp == 7L) {
            return current > q1;
        } else if (comp == 9L) {
            return current >= q1;
        } else if (comp == 4L) {
            return current >= q1 && current <= q2;
        } else if (comp == 5L) {
            return !(current >= q1 && current <= q2);
        } else
        {
            throw new ServiceException("Unexpected comparison: [" + comp + "]");
        }

    }

    /**
     * Takes the comparison type from crit, with its age values at indexes 0 and 1 as q1 and q2.
     */
    public static boolean matchesAge(long current, AgeCriteria crit)
            throws ServiceException
    {
        return ConditionEvaluator2.matches(current, crit.getAgeComparisonType(), crit.getAgeValue(0), crit.getAgeValue(1));
    }

    public static boolean evaluateWithBounds(int operator, float lower, float upper, Timestamped candidate) throws ServiceException
    {
        return applyOperator(operator, lower, upper, candidate.getScore(), candidate.getDuration());
    }
}
