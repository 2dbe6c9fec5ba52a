/*
 * Does the background work of a removal: it promotes the background patient, marks the event with
 * the group's unique id as in error, and persists the patient. The persist result is returned.
 */
package app.clinical;

class RemoveEventTask implements Provider<Boolean> {
  final RemoveEventDialogListener outer;

  RemoveEventTask(RemoveEventDialogListener outer) {
    this.outer = outer;
  }

  @Override
  public Boolean get() {
    final Patient patient = Session.promoteBackgroundPatient();
    patient.findEvent(outer.item.getEventUniqueId()).markInError();
    return Session.persistPatient(patient, true);
  }

}
