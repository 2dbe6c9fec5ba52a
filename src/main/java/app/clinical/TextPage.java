package app.clinical;

/*
 * A Screen that displays a title and a block of text.
 */
public final class TextPage extends Screen {

  private CharSequence body = null;

  /**
   * The text is applied only when the layout is created.
   */
  public TextPage(String title, CharSequence text) {
    this.setTitle(title);
    this.body = text;
  }

  @Override
  protected ViewItem createLayout() {
    StyledText messageWidget = createTextWithLines(0);
    messageWidget.setText(body);
    return messageWidget;
  }

}
