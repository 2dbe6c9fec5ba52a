/*
 * Matches when CriteriaMatcher.check accepts the value of the item's consultation under this
 * filter and context.
 */
package app.clinical;

public final class LocationValueFilter extends ConsultationEntity {

    @Override
    public boolean matches(Object someWidget, TreeNode context) throws RecordException {
        return CriteriaMatcher.check(this, context, getConsultation(someWidget).getValue());
    }
}
