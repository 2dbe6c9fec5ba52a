package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles the reply from the GetTemplates message
 */
public class TemplatesReplyHandler
    implements ReplyMessage
{
    //==============================================================================================
    // STATE
    //==============================================================================================
    /** Template acquired to edit? */
    private boolean forEditing = false;
    /** Did the call succeed? */
    private boolean success = false;

    /**
     * Status code from the reply, 101 indicates success
     **/
    private int status = -1;

    /** The downloaded templates ready to persist */
    private SmartList<Template> templates = new SmartList<Template>();

    //==============================================================================================
    // CONSTRUCTOR
    //==============================================================================================
    public TemplatesReplyHandler(boolean isEdit)
    {
        super();

        this.forEditing = isEdit;
    }

    //==============================================================================================
    // ACCESSORS
    //==============================================================================================
    public int getStatus() { return this.status; }
    public boolean isSuccess() { return this.success; }

    //==============================================================================================
    // PRIVATE METHODS
    //==============================================================================================

    /**
     * Reverse lookup a template type id from templateformId and versionNumber
     * @param templateId potentially a template form id
     * @param version number to look for
     * @param templateTypeIdLookup from which to locate the template type id for this form
     * @return null on failure
     */
    private static String findVersionedTemplateId(final String templateId,
                                                  final long version,
                                                  final HashMap<String, SmartList<String>> templateTypeIdLookup)
    {
        // See if any of the template keys in the lookup match the input template uniqueid and version
        String match = Template.makeKey(templateId, version);

        // Keys are matched by substring, so any generated key containing the made-up key counts.
        // HashMap iteration order is unspecified, so if several keys match, which one wins is not
        // fixed.
        for (String generatedKey : templateTypeIdLookup.keySet())
        {
            if (generatedKey.indexOf(match) > -1)
            {
                // Take the first id for this key
                return templateTypeIdLookup.get(generatedKey).first();
            }
        }
        // The lookup failed
        return null;
    }

    //==============================================================================================
    // INHERITED
    //==============================================================================================
    @Override
    public void readXml(XmlTag reply)
        throws BookingException
    {
        // 101 is the only success status. For any other status nothing is parsed or saved, and the
        // template list stays empty.
        status = reply.getInt("Status");

        success = (status == 101);

        if (success)
        {
            // Build a lookup between template type id and form id so we can set the field properly
            // below once we parse them.
            final HashMap<String, SmartList<String>> templateTypeIdLookup  =
                    DatabaseService.getInstance().getTemplateIdLookup(4);

            // Parse them into the collection
            ArrayList snodes = reply.getChildren();

            // Every child is cast to XmlTag and treated as one template.
            for (int i = 0; i < snodes.size(); i++)
            {
                XmlTag templateStucture = (XmlTag) snodes.get(i);

                // Map this to it's cooresponding item
                final String formId = templateStucture.getAttributeValue("TemplateUniqueId");

                final long version = templateStucture.getLong("VersionNumber");

                // See if there is a corresponding uniqueId in the template list
                final String found = findVersionedTemplateId(formId, version, templateTypeIdLookup);

                // A template already known for this form id and version keeps its existing local
                // id. Otherwise a fresh local id is assigned before the XML is applied.
                Template item = new Template();
                if (StringUtils.isEmpty(found))
                {
                    // Assign a new local id
                    item.generateUniqueId();
                }
                else
                {
                    // Bind to existing Id
                    item.setUniqueId(found);
                }

                // Bind the rest
                item.processXml(templateStucture);
                item.setReferenceData(forEditing);

                // The list is never cleared, so calling readXml again appends to it and saves the
                // earlier templates a second time.
                this.templates.add(item);
            }

            // Now store the templates in to the database
            DatabaseService.getInstance().saveAll(templates);
        }
    }

    @Override
    public String getTagName()
    {
        return "GetTemplatesReply";
    }

    @Override
    public boolean isValid(XmlTag reply)
    {
        return true;
    }
}
