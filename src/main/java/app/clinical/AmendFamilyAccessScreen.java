/*
 * Lets the user change what one representative (staffUniqueId) may do for one patient
 * (patientUniqueId) at each organisation, and whether that representative can view data recorded
 * in the patient app. createLayout builds the screen and calls loadAccessList. That call returns
 * the per-organisation entries shown as panels, and also sets accessRecord and
 * patientAppDataEnabled from the patient-app organisation's entry. Toggling the switch updates
 * patientAppDataEnabled through its source property. onFilterChanged then calls
 * changeAppDataAccess, which sends the change in a background task and reloads the screen.
 * hideFabButton locks the switch and shows a reason when an organisation has granted the access,
 * and the "Remove all access" button starts a confirmed removal request.
 */
package app.clinical;

import java.util.ArrayList;

public class AmendFamilyAccessScreen extends Screen implements FilterChangeListener
{
	/**
	 * Set only by showFor; a screen made with the bare constructor keeps these empty defaults, and
	 * loadAccessList and both requests read them.
	 */
	private String patientUniqueId = "";
	private String staffUniqueId = "";

	/**
	 * The patient-app organisation's access entry that the switch changes; it is null until
	 * loadAccessList finds one or onRefreshResult looks one up, and while it is null switch
	 * changes are not sent.
	 */
	private OnlinePatientAccess accessRecord = null;
	/**
	 * Backs the switch through the "PatientAppDataEnabled" source property and the getter and
	 * setter below; loadAccessList seeds it from the chosen entry's record access.
	 */
	private boolean patientAppDataEnabled = false;

	private LabelledView viewDataSwitch = null;
	private StyledText readOnlyReasonText = null;
	private LayoutContainer accessListLayout = null;

	public AmendFamilyAccessScreen()
	{
		setTitleFormatted ("Amend Family Access");
	}
	
	/**
	 * The switch is bound to PatientAppDataEnabled, so the field already holds the new value here.
	 * If it matches the record, nothing has changed and no request is sent. If accessRecord was not
	 * set by loadAccessList or onRefreshResult, no request is sent either.
	 */
	private void changeAppDataAccess()
	{
		if ( (accessRecord == null) || (patientAppDataEnabled == accessRecord.hasRecordAccess()) )
			return;

		BackgroundTasks.execute (new Provider<Boolean> ()
		{
			@Override
			public Boolean get()
			{
				ServiceAccessRequest request = new ServiceAccessRequest (accessRecord, 1, patientAppDataEnabled);
				ServerResponse response = ApiClient.send (request);

				// A missing response or a non-zero status counts as failure, so a fixed message is
				// shown and false returned; otherwise the request's own flag decides, and when it
				// is false the server's user-friendly message is shown as well.
				if ( (response == null) || (response.getStatus () != 0) )
				{
					Dialogs.showLegacyLocalizedKeyed ("There was an error amending app record access. Please make sure you are online and try again.");
					return false;
				}
				else if (request.isTaskSentSuccessfully () == false)
				{
					String userMessage = request.getUserFriendlyMessage ();
					
					Dialogs.showLegacyDefault (userMessage);
				}
				
				return request.isTaskSentSuccessfully ();
			} },
		new Consumer<Boolean> ()
		{
			@Override
			public void accept(Boolean isSuccess)
			{
				if (isSuccess == true)
				{
					Dialogs.showLegacyMessage ("App record access changed successfully.");
				}
				
				// Runs after success and after failure, so the screen is reloaded whether or not
				// the change went through.
				reloadScreen ();
			} }, "Changing access");		
	}
	
	/**
	 * Keeps only entries matching this representative (passed as both filter arguments), then
	 * yields one entry per organisation with at least one provider. An existing preference for
	 * this patient, representative and organisation is reused unless missing or ended; in that
	 * case a new entry copies the four permission flags from the representative's own entry. A
	 * live preference at the patient-app organisation is not listed but becomes accessRecord.
	 * Example: org A with no provider, org B with a live preference, org C the patient app with a
	 * live preference gives the list [B's entry] and accessRecord = C's entry.
	 */
	private SmartList<OnlinePatientAccess> loadAccessList()
	{
		Patient patient = Session.getBackgroundPatient();
		SmartList<OnlinePatientAccess> accessList = patient.getOnlineAccess();
		ArrayList<OnlinePatientAccess> ownAccess = OnlinePatientAccess.filterByPatientAndRep(accessList, staffUniqueId, staffUniqueId);
		SmartList<OnlinePatientAccess> newAccessList = new SmartList<OnlinePatientAccess>();

		for (int i0 = 0; i0 < ownAccess.size(); ++i0)
		{
			OnlinePatientAccess access = ownAccess.get(i0);
			String orgId = access.getOrganisationUid();
			
			Organisation organisation = patient.findOrganisationByUid(orgId);
			
			if (patient.getProvidersFor(organisation).isEmpty())
				continue; // can't do anything for a practice without a provider
			
			OnlinePatientAccess existing = OnlinePatientAccess.findOrgPreference(accessList, patientUniqueId, staffUniqueId, orgId);
			
			// This branch is taken before the patient-app check, so a patient-app organisation
			// with no live preference appears in the list as a new entry instead of feeding the
			// switch.
			if ( (existing == null) || (existing.hasEndedStaff()) )
			{
				OnlinePatientAccess newAccess = new OnlinePatientAccess();
				newAccess.setPatientRepresentingId(staffUniqueId);
				newAccess.setOrganisationUid(orgId);
				newAccess.setPatientUniqueId(patientUniqueId);
				newAccess.setApptBookingEnabled(access.isApptBookingEnabled());
				newAccess.setFullRecordAccessEnabled(access.isFullRecordAccessEnabled());
				newAccess.setMessagingEnabled(access.isMessagingEnabled());
				newAccess.setRequestMedicationEnabled(access.isRequestMedicationEnabled());
				
				newAccessList.add(newAccess);
			}
			else
			{
				if (organisation.isPatientApp() == false)
				{
					newAccessList.add(existing);
				}
				else
				{
					boolean isPatientAppDataEnabled = existing.hasRecordAccess();

					// If several patient-app organisations have live preferences, the last one in
					// ownAccess is kept.
					accessRecord = existing;
					patientAppDataEnabled = isPatientAppDataEnabled;
				}
			}
		}
		
		return newAccessList;
	}
	
	public static void showFor (String patientId, String staffId)
	{
		AmendFamilyAccessScreen screen = new AmendFamilyAccessScreen ();
		
		// Both ids go on the instance before it is opened, since loadAccessList and both requests
		// read them.
		screen.patientUniqueId = patientId;
		screen.staffUniqueId = staffId;
		
		ScreenRouter.openScreen (screen);
	}
	
	private void removeAllAccess ()
	{
		// Nothing happens unless the user confirms. On Yes, a background request removes all
		// access between this patient and representative. Its callback only shows a dialog on
		// success and does not reload the screen.
		Dialogs.showLegacyYesNoAction (new Startable ()
		{		
			@Override
			public void onStart ()
			{
				BackgroundTasks.execute (new Provider<Boolean> ()
				{
					@Override
					public Boolean get()
					{
						RemoveOnlinePatientAccessRequest request = new RemoveOnlinePatientAccessRequest (patientUniqueId, staffUniqueId);
						ServerResponse response = ApiClient.send (request);
						
						// Same failure handling as changeAppDataAccess: a fixed message for a
						// missing response or non-zero status, and the request's error message
						// when it reports it was not sent.
						if ((response == null) || response.getStatus () != 0)
						{
							Dialogs.showLegacyLocalizedKeyed ("There was an error removing their access. Please make sure you are online and try again.");
							return false;
						}
						else if (request.isSentSuccessfully () == false)
						{
							String errorMessage = request.getErrorMessage ();
						
							Dialogs.showLegacyDefault (errorMessage);
						}
						return request.isSentSuccessfully ();
					} },
				new Consumer<Boolean> ()
				{
					@Override
					public void accept(Boolean isSuccess)
					{
						if (isSuccess == true)
						{
							showErrorDialog ("Success", "Their access has been removed");
						}
					} }, "Changing access");
			}
		
			@Override
			public void onStop ()
			{		
			}
		}, "Are you sure you want to remove all access for this person?", new SmartList<>());
	}
	
	@Override
	public void onFilterChanged (DataConnectComponent dataConnectComponent)
	{
		// Only the view-data switch is registered with addDataListener in createLayout; any other
		// component is logged and ignored.
		if (dataConnectComponent == viewDataSwitch)
		{
			changeAppDataAccess ();
		}
		else
		{
			Logger.logWarning ("Unexpected dataChanged component: " + dataConnectComponent);
		}
	}

	/**
	 * Besides the base behaviour, this decides whether the switch can be changed. When the switch
	 * is on, it looks for an active entry about this patient that is not self-represented and
	 * whose legal basis is in code group one. The first match disables the switch and builds a
	 * reason naming its organisation. When the switch is off or nothing matches, the switch stays
	 * enabled and the reason stays null.
	 */
	public void hideFabButton()
	{
		super.hideFabButton();

		boolean disableSwitch = false;
		String reason = null;

		if (patientAppDataEnabled == true)
		{
			Patient patient = Session.getBackgroundPatient();
			ArrayList<OnlinePatientAccess> accessList = patient.getOnlineAccess();

			for (int i0 = 0; i0 < accessList.size(); ++i0)
			{
				OnlinePatientAccess onlineAccess = accessList.get(i0);
				boolean isSelectedPatient = onlineAccess.getPatientUniqueId().equals(patientUniqueId);
				int legalBasis = onlineAccess.getLegalBasis();

				if ( (!onlineAccess.hasEndedStaff()) && (!onlineAccess.isSelfRepresented()) && (isSelectedPatient) && (StatusCodeChecks.isCodeGroupOne(legalBasis)) )
				{
					String orgName = patient.findOrganisationByUid(onlineAccess.getOrganisationUid()).getName();

					disableSwitch = true;
					reason = "Automatically enabled because " + orgName + " has decided it is appropriate for this person to have access to your health record.";

					break;
				}
			}
		}

		viewDataSwitch.setPxEnabled(disableSwitch != true);
		readOnlyReasonText.setTextOrHide(reason);		
	}
	
	@Override
	public Object fetchRefreshData ()
	{
		// The value is handed to onRefreshResult, which passes it to RecordMessages.openLink.
		return RecordMessages.getRefreshErrorMessage ();
	}
	
	public boolean getPatientAppDataEnabled()
	{
		return patientAppDataEnabled;
	}
	
	@Override
	public boolean handleUnknownAction (String unknownAction)
	{
		// Matches the label of the button added at the end of createLayout; true is returned only
		// for that action.
		if (unknownAction.equals ("Remove all access"))
		{
			removeAllAccess ();
		}
		else
		{
			Logger.logWarning ("Unexpected button pressed with actionCommand: " + unknownAction);
			return false;
		}
		
		return true;
	}
	
	public void setPatientAppDataEnabled(boolean flag)
	{
		patientAppDataEnabled = flag;
	}
	
	/**
	 * Builds, top to bottom: the card, the switch, the read-only reason text, one
	 * OrganisationAccessPanel per entry from loadAccessList, and the remove button. Calling
	 * loadAccessList here is also what sets accessRecord and patientAppDataEnabled.
	 */
	public ViewItem createLayout ()
	{
		LayoutContainer root = createHorizontalPanel (LayoutContainer.Orientation.VERTICAL);

		RowWrapper panel = createPanel (LayoutContainer.Orientation.VERTICAL);
		CardPanel card = new CardPanel (this, false, false, false);

		card.setTitleText (SessionManager.getVersion ());
		card.setCaptionText (Localizer.translateSimple ("Controls this person's access to the data you and other family members have recorded in the app. They will always be able to view any data they have recorded."));
		
		AppState.getUserProfile ().drawPatientLogo (card);
		
		panel.addChild (card);

		viewDataSwitch = createLabelTx ("View data recorded in the app");
		// Names the PatientAppDataEnabled getter and setter pair as the switch's source, and the
		// listener routes its changes to onFilterChanged.
		viewDataSwitch.setSourceProperty ("PatientAppDataEnabled");
		viewDataSwitch.addDataListener (this);
		
		panel.addChild (viewDataSwitch);
		
		// Placeholder only; hideFabButton replaces the text with the reason, or passes null when
		// there is none.
		readOnlyReasonText = createTextLines ("[Reason for being read-only]", 0);
		readOnlyReasonText.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
		
		panel.addChild (readOnlyReasonText);
		
		root.addChild (panel);
		
		accessListLayout = createHorizontalPanel (LayoutContainer.Orientation.VERTICAL);
		
		SmartList<OnlinePatientAccess> accessList = loadAccessList ();
		
		for (int i0 = 0; i0 < accessList.size(); ++i0)
		{
			OnlinePatientAccess access = accessList.get(i0);
			OrganisationAccessPanel accessPanel = new OrganisationAccessPanel (this);
			
			accessPanel.showOrganisation (access);
			
			accessListLayout.addChild (accessPanel);
		}
		
		root.addChild (accessListLayout);
		
		root.addChild (createButtonTx (TextDisplayable.Emphasis.HIGH_EMPHASIS, "Remove all access"));
		
		return root;
	}
	
	public void onRefreshResult (Object refreshResult)
	{
		RecordMessages.openLink (refreshResult);
		
		
		Patient patient = Session.getBackgroundPatient();
		
		// Looked up by patient id alone, not by organisation as loadAccessList does, so this entry
		// replaces whatever accessRecord held before refreshPlatform runs.
		accessRecord = patient.getOnlineAccessFor(patientUniqueId);
		
		refreshPlatform();
	}
	
	@Override
	public boolean getRefreshable()
	{
		return false;
	}
	
	public SmartList<MenuEntry> getToolbarButtonsImpl ()
	{
		return null;
	}
}
