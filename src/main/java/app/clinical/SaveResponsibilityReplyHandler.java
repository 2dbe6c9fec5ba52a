/*
 * Reply handler for SaveResponsibilityReply; on an error element it builds a Responsibility from
 * the child tag named by that object's own tag name.
 */
package app.clinical;

public final class SaveResponsibilityReplyHandler extends ValidationResponseHandler
{
    private Responsibility reply = null;

    @Override
    protected void processErrorElement(XmlTag tag)
    {
        reply = new Responsibility();
        
        XmlTag exceptionTag = tag.getSingleChildNamed(reply.getTagName());
        reply.processXml(exceptionTag);
    }
    
    @Override
    public String getTagName()
    {
        return "SaveResponsibilityReply";
    }
 
}
