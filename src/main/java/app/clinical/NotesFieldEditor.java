/*
 * Edits free-text notes for a Ctv3Notes entity through a text input bound to this widget's Notes
 * property. The input reads and writes through that binding. Code that changes the notes directly
 * therefore calls loadChoiceFromSource to refresh the display. The preset picker appends the
 * chosen text, and applyTo creates a promise on the entity from the notes, the patient and the
 * event date.
 */
package app.clinical;

public class NotesFieldEditor extends ObservationWidget<Ctv3Notes> {

   private TextInputField     notesControl = null;
         
   
   public NotesFieldEditor(Ctv3Notes entity) {
      
      super(entity);
   }

   @Override public void reset () { 
      
      // Needs buildWidget to have run first, since notesControl is created there.
      setNotes("");
      this.notesControl.loadChoiceFromSource();
   }
   
   @Override public boolean isEditable() {
      
      // Blank notes count as not editable, so an empty or whitespace-only field reports false.
      return !StringUtils.isBlank(getNotes());
   }
   
   @Override
   public void applyTo(final Patient patient) {
      
      getEntity().createPromiseByName(getNotes(), patient, getDtEvent());
   }
   

   @Override
   protected ViewItem buildWidget(Screen screen) {
      
      this.notesControl = screen.createToggle(true);
      this.notesControl.setSourceObject(this);
      this.notesControl.setSourceProperty("Notes");
      // The control follows isMandatory as it stands when the widget is built and is not updated
      // later.
      this.notesControl.setMandatory(isMandatory());
      
      return buildLayout(screen, notesControl);
   }
   
   @Override protected String getValueText() {
      
      return getNotes();
   }
   
   public void showPresetNotesPicker() {
      
      PairList presets = PairList.fromStrings(getEntity().getPresets());
      
      AppFacade.getController().pickFromList("Preset Notes", presets, new Consumer<String>() {

         @Override public void accept(String preset) {

            String notes = getNotes();

            // A newline separates the preset from existing text, so "BP high" followed by the
            // preset "Recheck" gives "BP high\nRecheck"; for empty notes the preset stands alone.
            if (!StringUtils.isNullOrEmpty(notes))
               notes += "\n";
            
            notes += preset;
            setNotes(notes);
            notesControl.loadChoiceFromSource();
         }       
      }); 
   }
}
