package app.clinical;

import app.clinical.StyledText.TextStyle;
import app.clinical.LayoutContainer.Orientation;

/**
 * A row containing some supplemental date and a value.
 * The date is displayed smaller than the value.
 */
class DetailScreen extends AbstractCompoundWidget {

  private StyledText detailLabel = null;
  private StyledText detailText = null;

  /**
   * Creates a new detail display row.
   * @param owner The owning screen.
   */
  public DetailScreen(Screen owner) {
    super(owner);

    // Create the UI.
    this.initLayout();
  }

  @Override
  protected ActionContainer createLayout(Screen screen) {
    LayoutContainer layout = screen.createPanel(Orientation.HORIZONTAL);
    layout.setStretchColumn(2);

    // Create the bits.
    this.detailLabel = screen.createTextWithLines(0);
    // The date uses the smaller text style, as the class describes.
    this.detailLabel.setStyle(TextStyle.BODY_SMALL);
    this.detailText = screen.createTextWithLines(0);
    this.detailText.setStyle(TextStyle.BODY);

    // Put the bits together.
    layout.addChild(this.detailLabel);
    layout.addChild(this.detailText);
    return layout;
  }

  /**
   * Sets the date time to be shown in the date area.
   * @param dt The date to display, if any.
   */
  public void setDetail(DateTime dt) {
    // A null date passes an empty string, which hides the label.
    if (dt != null) {
      String dtTx = dt.toDisplayString();
      this.detailLabel.setTextOrHide(dtTx);
    }
    else {
      this.detailLabel.setTextOrHide("");
    }
  }

  /**
   * Sets the message text to show.
   * @param value The text message to show.
   */
  public void setValue(String value) {
    // Unlike the date, the value is set and never hidden.
    this.detailText.setText(value);
  }

}
