/*
 * When started, runs RemoveEventTask in the background under the name "RemovingEvent". It shows a
 * failure message whenever BitUtils.isTrue does not accept the Boolean result. The task reads the
 * event group to remove from this listener's item field.
 */
package app.clinical;

class RemoveEventDialogListener implements Startable {
  final EventGroup item;

  RemoveEventDialogListener(EventItemAdapter adapter, EventGroup item) {
    this.item = item;
  }

  @Override
  public void onStart() {
    BackgroundTasks.execute(new RemoveEventTask(this), new Consumer<Boolean>() {
                     @Override
                     public void accept(Boolean success) {
                         if (!BitUtils.isTrue(success)) {
                            Dialogs.showLegacyLocalizedKeyed("Failed to remove item.");
                         }
                     }

              }, "RemovingEvent");
  }

  @Override
  public void onStop() {
  }

}
