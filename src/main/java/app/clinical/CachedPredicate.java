/*
 * Matches elements by status using a predicate taken from the source criteria, and caches the
 * answer for each status. With firstOnly set, only elements whose created time is 1 can match.
 */
package app.clinical;

public class CachedPredicate extends MessageFactory {
    private boolean firstOnly = false;
    private ItemSource predicate = null;
    private MultiValueMap<Named, Boolean> cache = new MultiValueMap<Named, Boolean>();

    @Override
    public void onLoaded() {
        // onLoaded must run before matches, because predicate starts null and is set only here.
        AgeCriteria crit = getSource();
        firstOnly = crit.isAgeSet(0);
        predicate = crit.getAgeUnits();
    }

    @Override
    public boolean matches(Timestamped element, TreeNode baseNode) throws ServiceException {
        if(firstOnly ? element.getCreatedTime() != 1L : false) return false;

        Named status = element.getStatus();
        Boolean value = cache.get(status);

        if(value == null) {
            value = predicate.accepts(status);
            cache.put(status, value);
        }

        return value.booleanValue();
    }

}
