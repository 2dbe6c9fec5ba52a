/*
 * Chip whose look depends on two flags, enabled and selected. updateColours applies them to the
 * row background and label style whenever either flag changes, and again on init. setValueText
 * stores the value as the delete area's command and shows the delete icon only for a non-empty
 * value. create() uses the raw text as the action command and its translation as the label.
 */
package app.clinical;

import app.clinical.LayoutContainer.Alignment;
import app.clinical.LayoutContainer.Orientation;

/**
 * Chip with a toggleable selection state and an optional delete area.
 */
public class SelectableChip extends AbstractCompoundWidget implements TextControl {

  private boolean selected = false;
  private boolean hasText = false;
  private RowWrapper row = null;
  private StyledText label = null;
  private LayoutContainer deleteArea = null;

  public SelectableChip(Screen parent) {
    super(parent);
    initLayout();
  }

  public static SelectableChip create(Screen parent, String text) {
    SelectableChip c = new SelectableChip(parent);
    c.setText(Localizer.translate(text));
    c.setActionCommand(text);
    return c;
  }

  private void updateDeleteVisibility(){
    deleteArea.setVisible(hasText);
  }

  /**
   * Disabled takes priority over selected, so a disabled chip looks grey even when selected.
   */
  private void updateColours() {
    if (!getPxEnabled()) {
      row.setBackgroundColour(Colour.NEAR_WHITE);
      label.setStyle(StyledText.TextStyle.BODY_GREY);
    } else if (selected) {
      row.setBackgroundColour(Colour.SLATE_BLUE);
      label.setStyle(StyledText.TextStyle.BODY_INVERTED);
    } else {
      row.setBackgroundColour(Colour.PALE_GREY);
      label.setStyle(StyledText.TextStyle.BODY);
    }
  }

  @Override
  public void setValueText(String text){
    // The delete area's command carries the value text, so a press on the delete icon delivers
    // that value.
    deleteArea.setActionCommand(text);
    hasText = !StringUtils.isEmpty(text);
    // Before init only the flag is stored, and init() applies the visibility from it.
    if(isInitialised())
      updateDeleteVisibility();
  }

  @Override
  protected ActionContainer createLayout(Screen parent) {
    row = parent.createPanel(
        Orientation.HORIZONTAL
    );
    row.setMargins(
        Spacing.NONE,
        Spacing.NONE,
        Spacing.NONE,
        Spacing.NONE
    );
    row.setStretchColumn(1);
    row.setCornerRadius(17);
    LayoutContainer content = parent.createHorizontalPanel(Orientation.HORIZONTAL);
    content.setPadding(
        Spacing.MEDIUM_SMALL,
        Spacing.SMALL,
        Spacing.MEDIUM_SMALL,
        Spacing.SMALL
    );
    row.addAligned(content, Alignment.CENTRED);
    label = parent.createBodyText();
    label.setMaxLines(0);
    content.addAligned(label, Alignment.CENTRED);
    deleteArea = parent.createHorizontalPanel(Orientation.VERTICAL);
    IconWidget action = parent.createImage(24, 24, "chip_delete_button");
    action.setTint(Colour.SOFT_BLACK);
    deleteArea.addChild(action);
    deleteArea.setPadding(
        Spacing.TINY,
        Spacing.TINY,
        Spacing.TINY,
        Spacing.TINY
    );
    row.addAligned(deleteArea, Alignment.CENTRED);

    return row;
  }

  @Override
  public void init() {
    super.init();
    updateColours();
    updateDeleteVisibility();
  }

  @Override
  public void setActionCommand(String value) {
    // The chip's own command is set on the row, separate from the delete area's value command, so
    // the two presses can be told apart.
    row.setActionCommand(value);
    row.reset();
  }

  @Override
  public void setPxEnabled(boolean enabled) {
    // Colours are refreshed at once so the change of enabled state shows immediately.
    super.setPxEnabled(enabled);
    updateColours();
  }

  public void setSelected(boolean value) {
    selected = value;
    updateColours();
  }

  @Override
  public void setText(CharSequence text) {
    label.setText(text);
  }

}
