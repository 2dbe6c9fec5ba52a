package app.clinical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A request builds the XML its reply handler expects, and a reply keeps its element text
 * (taken from the messaging helper's drafts).
 */
public class MessagesTest {

    @Test
    public void requestAcceptsOnlyAReplyForItsOwnPatient() {
        PatientRemovedRequest request = new PatientRemovedRequest("p1");
        XmlTag sent = request.buildXml();
        assertEquals("PatientRemoved", sent.getName());
        assertEquals("p1", sent.getAttributeValue("PatientUniqueId"));

        ReplyMessage handler = request.getViewModel();
        XmlTag reply = new XmlTag("PatientRemovedReply");
        reply.setAttribute("PatientUniqueId", "p1");
        assertTrue(reply.getName().startsWith(handler.getTagName()));
        assertTrue(handler.isValid(reply));
        reply.setAttribute("PatientUniqueId", "p2");
        assertFalse(handler.isValid(reply));
    }

    @Test
    public void replyElementTextIsKept() {
        XmlTag reply = new CodeConverter().decode(
                "<AccessRightsReply><AccessRight Right=\"RetrievePatientRecords\">true</AccessRight></AccessRightsReply>");

        XmlTag right = reply.getSingleChildNamed("AccessRight");
        assertEquals("RetrievePatientRecords", right.getAttributeValue("Right"));
        assertEquals("true", right.getValue());
    }
}
