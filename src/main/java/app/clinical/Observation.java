package app.clinical;

/**
 * One observation with a float value and its formatted text, plus its display and note text.
 */
public interface Observation {

  String getDisplayText();
  String getNoteText();
  String getSummary();
  String getFormattedValue();
  boolean isValid();
  float getValue();
  void reset();
  boolean sameAs(Observation o);
  void setValue(float f);
}
