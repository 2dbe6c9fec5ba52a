/*
 * Parses the staff roles reply. readXml turns each Role child into a StaffRole through processXml
 * and appends it to the list that getRoles returns. The list starts empty, so a reply with no Role
 * children gives an empty list, and a second readXml call appends to the same list.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Handles the RetrieveStaffAt reply
 */
public final class StaffAtReplyHandler
    implements ReplyMessage
{
    //==============================================================================================
    // STATE
    //==============================================================================================
    /** The result of the staff roles retrieval */
    private SmartList<StaffRole> roles = new SmartList<StaffRole>();

    //==============================================================================================
    // ACCESSORS
    //==============================================================================================
    public SmartList<StaffRole> getRoles(){ return this.roles; }

    //==============================================================================================
    // INHERITED
    //==============================================================================================
    @Override
    public void readXml(XmlTag reply)
        throws BookingException
    {
        ArrayList roleTags = reply.getChildrenNamed("Role");

        for (int i = 0; i < roleTags.size(); i++)
        {
            XmlTag next = (XmlTag) roleTags.get(i);
            // A new StaffRole is made for each tag, so each one holds only that tag's data.
            StaffRole item = new StaffRole();
            item.processXml(next);
            roles.add(item);
        }
    }

    @Override
    public String getTagName()
    {
        return "RetrieveStaffAtReply";
    }

    @Override
    public boolean isValid(XmlTag reply)
    {
        // Every reply is accepted; readXml runs without any prior content check.
        return true;
    }
}
