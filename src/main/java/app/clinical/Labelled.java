package app.clinical;

/**
 * Types that expose a label through getLabel2.
 */
public interface Labelled {
  String getLabel2();
}
