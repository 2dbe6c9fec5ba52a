/*
 * Form activity for entering a free-text note into the record of the current task. validate
 * rejects empty text and strips one leading marker character, so save writes the trimmed text.
 */
package px.mw.android.pat.screen.record;

import android.os.Bundle;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxEditText;

import tpp.NoteWriter;
import tpp.ObjectUtils;
import tpp.RecordEntry;
import tpp.TaskStore;
import tpp.TextChecks;

public final class PxSDataEntryActivity extends BaseFormActivity {

  private String text = "";

  @Override
  public boolean validate() {
    // Shows the error on the text field and blocks saving when the text is null or empty.
    if (ObjectUtils.isEmpty(text)) {
      ((PxEditText) findView(R.id.pxsdataentryactivity_textentry)).setErrorText(getString(R.string.pxsdataentryactivity_notes_are_required));
      return false;
    }
    // Only the first character is removed, and only when TextChecks reports a leading marker.
    if (TextChecks.hasLeadingMarker(text)) {
      removeFirstCharacter();
    }

    return true;
  }

  private void removeFirstCharacter() {
    final int length = text.length();
    // Keeps characters from index 1 to the end, e.g. a 5-character text becomes its last 4
    // characters.
    text = ObjectUtils.substring(text, 1, length);
  }

  @Override
  public boolean save() {
    final RecordEntry patient = TaskStore.getCurrentTask().getRecordEntry();
    // The record entry from the current task is passed as both the second and third argument.
    NoteWriter.addNote(text, patient, patient);
    return true;
  }

  @Override
  public void onCreateContent(final Bundle savedInstanceState) {
    // nothing to do
  }

  public void setText(final String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  @Override
  public int getLayoutResourceId() {
    return R.layout.pxsdataentryactivity;
  }

  @Override
  public int getMyHistoryPageToShow() {
    return 4;
  }

}
