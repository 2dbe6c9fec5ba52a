/*
 * Binds a list of organisations or care episodes into RecordDetailsItem rows. Every row uses the
 * same layout, and rows can be dragged.
 */
package app.clinical;

public class OrganisationsAdapter<T extends ClinicalEntity> extends ListAdapter<RecordDetailsItem, T> {
    public OrganisationsAdapter(Screen screen) {
        super(screen, new SmartList());
    }

    @Override
    public RecordDetailsItem createLayout(Screen screen, int itemType) {
        return new RecordDetailsItem(screen);
    }

    @Override
    public void bindItem(RecordDetailsItem itemView, T clinicalEntity) {
        Organisation organisation;
        CareEpisode episode;
        // An Organisation binds with no episode; any other entity is cast to CareEpisode and binds
        // together with the episode's organisation.
        if (clinicalEntity instanceof Organisation) {
            organisation = (Organisation) clinicalEntity;
            episode = null;
        } else {
            episode = (CareEpisode) clinicalEntity;
            organisation = episode.getOrganisation();
        }
        itemView.bind(organisation, episode);
    }

    @Override
    public String getGhostText() {
        return Localizer.translateSimple("There are no organisations to display");
    }

    @Override
    public boolean isDraggable() {
        return true;
    }
}
