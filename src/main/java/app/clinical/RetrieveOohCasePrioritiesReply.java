/*
 * Turns every OohCasePriority child of the reply into an OohCasePriority entity via processXml,
 * then replaces the rows of database table 62 with that list. isValid accepts any reply.
 */
package app.clinical;

import java.util.ArrayList;

public final class RetrieveOohCasePrioritiesReply implements ReplyMessage {

    public void readXml(XmlTag node) throws BookingException {

        ArrayList packed = node.getChildrenNamed("OohCasePriority");
        int many = packed.size();
        PackableList rowData = new PackableList<>(many);

        for (int i = 0; i < many; i++) {
            XmlTag next = (XmlTag) packed.get(i);

            ClinicalEntity newRow = new OohCasePriority();
            newRow.processXml(next);
            rowData.add(newRow);
        }
        DatabaseService.getInstance().replaceTableRows(62, rowData);
    }

    public String getTagName() {
        return "RetrieveOohCasePrioritiesReply";
    }

    public boolean isValid(XmlTag node) {
        return true;
    }
}
