/*
 * Takes the reason typed into the incorrect-item dialog, cancels the event group with it, and
 * shows a failure message if cancelEvent returns false.
 */
package app.clinical;

class IncorrectReasonListener implements Consumer<String> {
  final IncorrectFlagDialogListener outer;

  IncorrectReasonListener(IncorrectFlagDialogListener outer) {
    this.outer = outer;
  }

  @Override
  public void accept(String reason) {
    if (!outer.item.cancelEvent(reason)) {
      Dialogs.showLegacyLocalizedKeyed("Failed to flag item as incorrect.");
    }
  }

}
