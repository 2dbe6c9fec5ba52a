/*
 * Shows, as a document for the current foreground patient, the newest view template that the
 * wrapped entity names; the template and patient are looked up each time the widget is built.
 */
package app.clinical;

/**
 * Wraps a ViewLatestVersion entity and renders its template as a document.
 */
public class ViewLatestVersionWrapper extends ComponentWrapper<ViewLatestVersion> {
    public ViewLatestVersionWrapper(ViewLatestVersion viewLatestVersion) {
        super(viewLatestVersion);
    }

    @Override
    protected ViewItem buildWidget(Screen screen) {
        String templateUniqueId = getEntity().getTemplateUniqueId();
        Patient patient = Session.getForegroundPatient();
        return screen.createDocumentWidget(Template.findLatest(templateUniqueId, Template.TYPE_VIEW), patient);
    }
}
