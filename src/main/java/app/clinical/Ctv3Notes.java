package app.clinical;

import java.util.ArrayList;

/**
 * Represents a simple note linked to a clinical coding term.
 * @see CodedEntry
 */
public class Ctv3Notes extends CodedEntry
{
    /**
     * Null until loadFields runs, and saveFields reads its size, so a note must be loaded before
     * it is saved.
     */
    private SmartList<String> presets = null;

    /**
     * Initialises the note from an XML tag.
     * @param tag  Tag from which to read note contents.
     */
    @Override
    public void loadFields(XmlTag tag)
    {
        super.loadFields(tag);

        // Replaces the list instead of appending, so loading twice does not duplicate presets.
        this.presets = new SmartList<String>();
        ArrayList<XmlTag> childTagList = tag.getChildrenNamed("Preset");

        int count = childTagList.size();
        for (int i = 0; i < count; i++)
        {
            XmlTag child = childTagList.get(i);
            String preset = child.getValue();
            presets.add(preset);
        }
    }

    /**
     * Saves the note's content to an XML tag.
     * @param tag Tag in which to save the note's content.
     */
    @Override
    public void saveFields(XmlTag tag)
    {

        super.saveFields(tag);

        // Writes one "Preset" child per entry in list order, which loadFields reads back in the
        // same order.
        int count = presets.size();
        for (int i = 0; i < count; i++)
        {
            String preset = presets.get(i);
            XmlTag presetTag = new XmlTag("Preset", preset);
            tag.addChildTag(presetTag);
        }
    }

    /**
     * Returns a list of preset strings.
     * @return The list of preset strings.
     */
    public SmartList<String> getPresets()
    {
        // Returns the live list, so changes appear in the next saveFields.
        return presets;
    }

    /**
     * Creates a wrapper for editing the note in user interface.
     * @return Wrapper for editing the note in user interface.
     */
    @Override
    public NotesFieldEditor createWrapper()
    {
        return new NotesFieldEditor(this);
    }

    /**
     * Returns the XML tag name.
     * @return The tag name for the entity.
     */
    @Override
    public String getTagName()
    {
        return "CTV3Notes";
    }
}
