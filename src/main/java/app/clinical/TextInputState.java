/*
 * Holds an editor's text and notes with modified and enabled flags. setValues normalizes both
 * inputs and compares them with the stored values before storing them. Text and notes start empty,
 * not null, so hasText and hasNotes report false until values are set.
 */
package app.clinical;

/**
 * Holds text and notes entered in an editor, with modified and enabled flags
 */
public class TextInputState
{

    //==================================================================================================
    // STATE
    //==================================================================================================
    private String text = "";
    private String notes = "";

    private boolean modified = false;
    private boolean enabled = false;


    //==================================================================================================
    // ACCESSORS
    //==================================================================================================
    public String getText() { return this.text; }
    public boolean isEnabled() { return this.enabled; }
    public String getNotes() { return notes; }
    public boolean isModified() { return modified; }
    /**
     * Goes through getText, so any emptiness test of StringUtils.isEmpty applies to the stored
     * value.
     */
    public boolean hasText() { return !StringUtils.isEmpty(getText()); }

    public boolean hasNotes() { return !StringUtils.isEmpty(getNotes()); }

    //==================================================================================================
    // MUTATORS
    //==================================================================================================
    public void setText(String text) { this.text = text; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setNotes(String notes) { this.notes = notes; }

    public void setModified(boolean modified) { this.modified = modified; }

    public void setValues(String text, String notes)
    {
        // Both inputs are normalized before the comparison, so incoming and stored values are
        // compared in the same form.
        text = StringUtils.normalize(text);

        notes = StringUtils.normalize(notes);

        // The flag changes only when text or notes differ; if both match, modified keeps its
        // earlier value.
        if (!text.equals(this.text) || !notes.equals(this.notes))
        {
            this.modified = false;
        }
        // Both fields are stored whether or not they changed.
        this.text = text;
        this.notes = notes;
    }


}
