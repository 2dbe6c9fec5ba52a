/*
 * Adapts a list of patients for display in EventDetailPanel rows and passes a tapped patient to
 * the consumer given at construction.
 */
package app.clinical;

public class PatientSearchList extends ListAdapter<EventDetailPanel, Patient>
{
    private Consumer<? super Patient> listener = null;

    public PatientSearchList(Screen screen, Consumer<? super Patient> listener)
    {
        super(screen);
        this.listener = listener;
    }

    @Override
    public EventDetailPanel createLayout(Screen screen, int itemType)
    {
        return new EventDetailPanel(screen);
    }

    @Override
    public String getItemText(Patient item)
    {
        // Builds the item text from the patient's key table unique id, with a fixed text for a
        // null item.
        return (item == null)
                ? "PatientSelected - null"
                : "PatientSelected - " + item.getKeyTableUniqueId();
    }

    @Override
    public void bindItem(EventDetailPanel screenItem, Patient item)
    {
        screenItem.showPatient(item);
    }

    @Override
    public void onPrimaryAction(Patient item)
    {
        // The listener is called directly, so it has to be non-null by the time a row is tapped.
        listener.accept(item);
    }

    @Override
    public String getGhostText()
    {
        return Localizer.translateSimple("Enter some text and tap search to view patients.");
    }
}
