/*
 * Connects a list of appointment events to card panels. Each row gets a new CardPanel, which
 * AppointmentsScreen.fillAppointmentPanel fills from its event, and the primary action on a row
 * opens that appointment's details screen. An empty list shows a translated prompt to book an
 * appointment.
 */
package app.clinical;

class AppointmentListAdapter extends ListAdapter<CardPanel, AppointmentEvent>
{

  //----------------------------------------------------------------------------------------------------------------------

  public AppointmentListAdapter( Screen parent )
  {
    super( parent );
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override public CardPanel createLayout( Screen parent, int index )
  {
    // The index is ignored; every row gets a card built with the same three flags.
    return new CardPanel( parent, false, true, true );
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override public void bindItem( CardPanel layout, AppointmentEvent item )
  {
    AppointmentsScreen.fillAppointmentPanel( layout, item );
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override public void onPrimaryAction( AppointmentEvent item )
  {
    AppointmentDetailsScreen.openAppointment( item );
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override public String getGhostText()
  {
    return Localizer.translateSimple( "You have no upcoming appointments. Use the Book Appointment button to book one." );
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override public String getItemText( AppointmentEvent item )
  {
    // Returns the same constant for every item, whatever the appointment holds.
    return "ViewAppointment";
  }

  //----------------------------------------------------------------------------------------------------------------------
}
