/*
 * When started, opens a reason-entry dialog and gives its result to an IncorrectReasonListener,
 * which reads the event group from this listener's item field.
 */
package app.clinical;

class IncorrectFlagDialogListener implements Startable {
  final EventGroup item;

  IncorrectFlagDialogListener(EventItemAdapter adapter, EventGroup item) {
    this.item = item;
  }

  @Override
  public void onStart() {
    StringEntryDialog.showSimple("Incorrect Item", "Enter the reason the item is incorrect", "Enter a reason", 2000, new IncorrectReasonListener(this));
  }

  @Override
  public void onStop() {
  }

}
