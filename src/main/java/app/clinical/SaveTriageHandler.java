/*
 * Handles the save-triage reply; for an error element it parses a new Triage from the error's
 * child named by Triage's own tag name.
 */
package app.clinical;

public final class SaveTriageHandler extends ValidationResponseHandler {

    private Triage triage = null;

    public SaveTriageHandler() {

    }

    @Override
    protected void processErrorElement(XmlTag errorChild) {
        // A new Triage is made for each error element, so the last one processed is kept.
        triage = new Triage();
        String className = triage.getTagName();
        XmlTag child = errorChild.getSingleChildNamed(className);
        triage.processXml(child);
    }

    @Override
    public String getTagName() {
        return "SaveTriageReply";
    }

}
