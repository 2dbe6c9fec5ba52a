/*
 * Card list of appointments whose menu actions depend on each appointment's status.
 * getActionSource posts the labels, and onUnexpectedAction routes them to the confirm methods.
 * Each confirm method changes a copy of the appointment and saves it through SaveEntityJob. The
 * primary action starts a vaccination only for someone not yet seen.
 */
package app.clinical;

/**
 * Appointment cards with actions that depend on status. Labels posted in getActionSource must match
 * the strings checked in onUnexpectedAction.
 */
class AppointmentListController extends ListAdapter<CardPanel, AppointmentEvent>
{
	public AppointmentListController(Screen forScreen)
	{
		super(forScreen);
	}

	@Override
	public CardPanel createLayout(Screen container, int viewType)
	{
		return new CardPanel(container, false, true, true);
	}

	@Override
	public PropertyNotifier<AppointmentEvent> getActionSource(AppointmentEvent item)
	{
		PropertyNotifier<AppointmentEvent> d = new PropertyNotifier<>(item, this);
		
		// Reset to Booked is offered for any status other than 0, and Arrived needs an active
		// status other than 1, so several labels can appear on one card.
		if (item.getStatus() != 0)
			d.post("Reset to Booked");
		
		if (item.isActiveStatus() && item.getStatus() != 1)
			d.post("Arrived");

		if (item.isCurrent())
			d.post("Finished");

		if (item.isStillActive())
			d.post("Cancelled");

		return d;
	}

	/**
	 * Asks for confirmation only when the status is not 0; from status 0 the check-in is saved at
	 * once, with no dialog.
	 */
	public void confirmArrived(final AppointmentEvent item)
	{
		Startable startable = new Startable()
		{
			@Override
			public void onStart()
			{
				// Working on a copy keeps the bound item unchanged; every confirm method follows
				// this copy-then-save pattern.
				AppointmentEvent a = (AppointmentEvent)item.copyEntity();
				a.checkIn();
				
				SaveEntityJob.save(a);
			}
	
			@Override
			public void onStop()
			{
	
			}
		};
		
		if (item.getStatus() != 0)
			Dialogs.showLegacyYesNoAction(startable, "Are you sure you want to reset their status to arrived?", null);
		else
			startable.onStart();
	}
	
	public void confirmCancel(final AppointmentEvent item)
	{
		Dialogs.showLegacyYesNoAction(new Startable()
		{
			@Override
			public void onStart()
			{
				AppointmentEvent a = (AppointmentEvent)item.copyEntity();
				a.markCancelled();
				SaveEntityJob.save(a);
			}
	
			@Override
			public void onStop()
			{
		
			}
		}, "Are you sure you want to cancel this?", null);
	}
	
	public void confirmVaccinated(final AppointmentEvent item)
	{
		Dialogs.showLegacyYesNoAction(new Startable()
		{
			@Override
			public void onStart()
			{
				AppointmentEvent a = (AppointmentEvent)item.copyEntity();
				a.markFinished();
				SaveEntityJob.save(a);
			}
		
			@Override
			public void onStop()
			{
			
			}
		}, "Are you sure this person has been vaccinated and should be removed from the list?", null);
	}
	
	@Override
	public void bindItem(CardPanel view, AppointmentEvent item)
	{
		Patient patient = item.getPatient();
		
		// Icon by status: 1 gives appointment_address_icon, 3 gives stopwatch and 4 gives
		// circle_tick; any other status gives an empty name.
		String img = item.getStatus() == 1 ? "appointment_address_icon" :
				(item.getStatus() == 3 ? "stopwatch" : 
					(item.getStatus() == 4? "circle_tick" :
						"")) ;
		
		view.setImage(img);
		view.setImageTint(Colour.SLATE_BLUE);
		// The title is the start label and the patient's full name, joined by a dash.
		view.setTitleText(item.getStart().getLabel() + " - " + patient.getPoObject().getFullName());
		view.setCaptionText(StringUtils.joinLines(patient.getHospitalNumberForDisplay(), patient.getDobString(), "\r\n"));
	}
	
	@Override
	public void onPrimaryAction(AppointmentEvent item)
	{
		// this person hasn't come in!
		if (item.isNotYetSeen())  	
		{
			// The pending vaccination is built from the appointment's patient and linked back to
			// the appointment as its parent before the confirm screen opens.
			VaccinationPending vd = VaccinationPending.createFromDetails(item.getPatient());
			vd.setParent(item);
			RecipientSearchScreen.openConfirm(vd);		
		}
		else
			Dialogs.showLegacyShort("This person is already being seen.");
	}
	
	public void confirmResetToBooked(final AppointmentEvent appointmentEvent)
	{
		Startable resetAction = new Startable()
		{
			@Override
			public void onStart()
			{
				AppointmentEvent a = (AppointmentEvent)appointmentEvent.copyEntity();
				a.reset();
				SaveEntityJob.save(a);
			}

			@Override
			public void onStop()
			{

			}
		};

		Dialogs.showLegacyYesNoAction(resetAction,
			"Are you sure you want to reset their status to booked?",
			null);
	}

	@Override
	public void onUnexpectedAction(String actionStr, AppointmentEvent appointment)
	{
		if (actionStr.equals("Reset to Booked"))
			confirmResetToBooked(appointment);
		else if (actionStr.equals("Arrived"))
			confirmArrived(appointment);
		else if (actionStr.equals("Finished"))
			confirmVaccinated(appointment);
		else if (actionStr.equals("Cancelled"))
			confirmCancel(appointment);
		else
			Logger.logWarning("Unhandled action command " +actionStr);
	}

	@Override
	public String getGhostText()
	{
		return Localizer.translateSimple("There are no recipients in the queue.");
	}

	@Override
	public String getItemText(AppointmentEvent forItem)
	{
		return "SelectAppointment";
	}
}
