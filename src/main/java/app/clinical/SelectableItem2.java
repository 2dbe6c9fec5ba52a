/*
 * Adds no members of its own to ConsultationRecord.
 */
package app.clinical;

public interface SelectableItem2 extends ConsultationRecord
{
}
