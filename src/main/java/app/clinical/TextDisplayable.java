/*
 * View contract for text that can be set and read, with a line limit and an action command, plus a
 * three-level emphasis enum.
 */
package app.clinical;

/**
 * Implemented by views which display text.
 */
public interface TextDisplayable extends ViewItem {

  void setMaxLineNumber(int maxlines);
  void setActionCommand(String actionCommand);
  void setText(CharSequence text);

  CharSequence getText();

  enum Emphasis {
    HIGH_EMPHASIS,
    MEDIUM_EMPHASIS,
    LOW_EMPHASIS
  }
}
