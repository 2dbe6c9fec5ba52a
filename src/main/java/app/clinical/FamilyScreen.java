/*
 * Shows the family-sharing list under up to three headings: records the user can open, pending
 * requests to share with the user, and people who can access the user's (or the viewed person's)
 * record. buildItems produces a flat list of heading strings and Pairs of an entity and its
 * section index. It uses the patient's online access entries when there are any and staff roles
 * otherwise. The adapter draws Pairs as cards and strings as headings. On a tap, it maps the
 * section index and entity class to a switch, accept, remove or amend action. Refresh fetches
 * contexts and staff roles and stores the roles, and the list is rebuilt only when the refresh
 * returns no message.
 */
package app.clinical;

import java.util.ArrayList;

public class FamilyScreen extends SearchableListScreen
{
	/**
	 * Items are either heading strings or Pairs whose first element is a StaffRole or
	 * OnlinePatientAccess and whose second is the section index set by wrapWithIndex.
	 */
	private class FamilyListAdapter extends ListAdapter<AbstractCompoundWidget, Object>
	{
		public FamilyListAdapter (Screen screen, SmartList<Object> data)
		{
			super (screen, data);
		}
		
		private void acceptRequest (Object item)
		{
			OnlinePatientAccess access = null;
			StaffRole staff = null;
			Object nonPairItem = ((Pair<?, ?>)item).getFirst ();
			
			if (nonPairItem instanceof StaffRole)
			{
				staff = (StaffRole)nonPairItem;
			}
			else
			{
				access = (OnlinePatientAccess)nonPairItem;
				staff = StaffRole.findForPatient (access, false);
					
				if (staff == null)
				{
					Logger.logWarning ("Trying to retrieve a staff member for online access: " + access.getUniqueId () + " but failed to get one.");
					
					return;
				}
			}
			
			FamilyRecordSharing.showAcceptShareDialog (staff, access, new Consumer<String> ()
			{
				@Override
				public void accept (String userFriendlyMessage)
				{
					refreshItems ();
					
					if (StringUtils.isBlank (userFriendlyMessage) != true)
					{
						Dialogs.showLegacyDefault (userFriendlyMessage);
					}
				}
			});
		}
		
		private void amendAccess (Object item)
		{
			// Only section-2 Pairs holding an access entry reach here; its patient id and
			// representing id become the amend screen's patient and staff ids.
			OnlinePatientAccess access = (OnlinePatientAccess)((Pair<?,?>)item).getFirst ();
			
			AmendFamilyAccessScreen.showFor (access.getPatientUniqueId (), access.getPatientRepresentingId ());
		}
		
		private void confirmRemoveAccess (Object item)
		{
			// Only section-2 Pairs holding a StaffRole reach here, so the cast holds, and
			// getDetails reads the role's primary patient details for the name in the question.
			// Removal runs only on Yes and is followed by a list rebuild.
			Pair<?, ?> itemPair = (Pair<?, ?>)item;
			final StaffRole staffMember = (StaffRole)itemPair.getFirst ();
			PatientInfo patientInfo = getDetails (itemPair);
			String message = Localizer.formatObject ("Are you sure you want to remove {0}'s access to your record? They will no longer be able to view any information held in your record or make any changes.", patientInfo.getFirstName ());

			Dialogs.showLegacyActionDialog (new Startable ()
			{
				
				@Override
				public void onStart ()
				{
					String uniqueId = staffMember.getUniqueId ();
					removeAccess (uniqueId);
				}
				
				@Override
				public void onStop ()
				{
				}
			}, "", message, Localizer.translateSimple ("Yes"), Localizer.translateSimple ("No"), -1);
		}
		
		/**
		 * For a StaffRole the section index picks which details to use: section 2 uses the primary
		 * patient details, and sections 0 and 1 use the secondary details. An access entry gives
		 * its other patient's details. Any other first element is logged and yields null, which
		 * bindItem reports as an error.
		 */
		private PatientInfo getDetails (Object item)
		{
			PatientInfo patientInfo = null;
			Pair<?, ?> itemPair = (Pair<?, ?>)item;
			Object nonPairItem = itemPair.getFirst ();

			if (nonPairItem instanceof StaffRole)
			{
				StaffRole staffMember = (StaffRole)nonPairItem;
				int type = itemPair.getSecondInt ();

				if (type == 2)
				{
					patientInfo = staffMember.getPrimaryPatientDetails ();
				}
				else
				{
					patientInfo = staffMember.getSecondaryPatientDetails ();
				}
			}
			else if (nonPairItem instanceof OnlinePatientAccess)
			{
				OnlinePatientAccess access = (OnlinePatientAccess)nonPairItem;

				patientInfo = access.getOtherPatientDetails ();
			}
			else
			{
				Logger.logWarning ("Unexpected class type: " + nonPairItem.getClass ().getSimpleName ());
			}

			return patientInfo;
		}
		
		private void removeAccess (String staffId)
		{
			FamilyRecordSharing.removeRecordAccess (staffId, new Runnable ()
			{
				@Override
				public void run ()
				{
					refreshItems ();
				}
			});
		}
		
		private void switchToStaff (Object item)
		{
			StaffRole otherStaff = null;
			// The target role comes straight from a StaffRole or, for an access entry, from
			// findForPatient(access, true). If no role is found, the cached roles are dumped to
			// the log and nothing else happens. In the callback, a blank message means success and
			// restarts through ActionRegistry; a non-blank one rebuilds the list and shows the
			// message.
			final Object nonPairItem = ((Pair<?, ?>)item).getFirst ();
			if (nonPairItem instanceof StaffRole)
			{
				otherStaff = (StaffRole)nonPairItem;
			}
			else
			{
				OnlinePatientAccess access = (OnlinePatientAccess)nonPairItem;
				otherStaff = StaffRole.findForPatient (access, true);
				if (otherStaff == null)
				{
					ClinicalEntity.dumpEntities ("Staff Members", StaffRole.getCachedRoles());
					Logger.logWarning ("Trying to retrieve a staff member for online access: [" + access.getOtherPatientDetails() + "] but failed to get one. Item type: " + nonPairItem.getClass ());
					return;
				}
			}
			StaffRole staffInUse = AppState.getCurrentStaffMember ();

			FamilyRecordSharing familyRecordSharing = new FamilyRecordSharing (staffInUse, otherStaff, new Consumer<String> ()
			{
				public void accept (String message)
				{
					if (StringUtils.isBlank (message) == true)
					{
						ActionRegistry.INSTANCE.restart ();
					}
					else
					{
						refreshItems ();
						Dialogs.showLegacyDefault (message);
					}
				}
			});
			familyRecordSharing.switchUser ();
		}
		
		private void refreshItems ()
		{
			// Rebuilds from the outer screen's current data, so changes made through the dialogs
			// show up.
			SmartList<Object> items = FamilyScreen.this.buildItems ();
			
			setItems (items);
		}
		
		@Override
		public void onPrimaryAction (Object item)
		{
			// The command comes from getItemText, so the section index and the entity class
			// together decide the action.
			String actionCommand = getItemText(item);
			
			if (actionCommand.equals ("SWITCH"))
			{
				switchToStaff (item);
			}
			else if (actionCommand.equals("ACCEPT_REQUEST"))
			{
				acceptRequest (item);
			}
			else if (actionCommand.equals("REMOVE_ACCESS"))
			{
				confirmRemoveAccess (item);
			}
			else if (actionCommand.equals("AMEND_ACCESS"))
			{
				amendAccess (item);
			}
		}

		/**
		 * Types match getItemTypes and getItemViewType: 1 gives a card for a Pair, 0 a heading for
		 * a string, and any other type logs a warning and returns null.
		 */
		public AbstractCompoundWidget createLayout (Screen screen, int type)
		{
			AbstractCompoundWidget panel = null;
			
			if (type == 1)
			{				
				CardPanel cardPanel = new CardPanel (screen, true, true, true);
				
				panel = cardPanel;
			}
			else if (type == 0)
			{
				HeadingPanel headingPanel = new HeadingPanel (screen);
				
				panel = headingPanel;
			}
			else
			{
				Logger.logWarning ("Unknown type " + type);
			}
			
			return panel;
		}

		public void bindItem (AbstractCompoundWidget view, Object item)
		{
			// Cards show the display name and birth date text from getDetails; headings cast the
			// item straight to String.
			if (view instanceof CardPanel)
			{
				CardPanel panel = (CardPanel)view;

				panel.setImageOrHide("person");
					
				PatientInfo patientInfo = getDetails (item);
				if (patientInfo == null)
				{
					Logger.logWarning ("Not cached patient details for family records staff member can't populate the panel.");
					Dialogs.showLegacyText ("An error has occured");
				}
				else
				{
					panel.setTitleText (patientInfo.getDisplayName ());
					panel.setCaptionText (patientInfo.getBirthDateText ());
				}
			}
			else if (view instanceof HeadingPanel)
			{
				HeadingPanel panel = (HeadingPanel)view;

				panel.setHeading ((String)item);
			}
		}
		
		public String getGhostText ()
		{
			return Localizer.translateSimple ("You have not set up any Family Members");
		}
		
		public int[] getItemTypes ()
		{
			// The same two values getItemViewType returns for Pairs and headings.
			return new int[] { 1, 0 };
		}
		
		public int getItemViewType (Object item)
		{
			int type = -1;
			
			if (item instanceof Pair)
			{
				type = 1;
			}
			else if (item instanceof String)
			{
				type = 0;
			}
			else
			{
				Logger.logWarning ("Unknown item " + item);
			}
			
			return type;
		}

		public String getItemText (Object item)
		{
			// Section 0 gives SWITCH, section 1 ACCEPT_REQUEST, and section 2 gives REMOVE_ACCESS
			// for a StaffRole or AMEND_ACCESS for an access entry; for example (role, 2) gives
			// REMOVE_ACCESS. Headings and any other item give null.
			String itemText = null;
			
			if (item instanceof Pair)
			{
				Pair<?, ?> itemPair = (Pair<?, ?>)item;
				Object nonPairItem = itemPair.getFirst ();
				int type = itemPair.getSecondInt ();
				
				if (type == 0)
				{
					itemText = "SWITCH";
				}
				else if (type == 1)
				{
					itemText = "ACCEPT_REQUEST";
				}
				else if ( (type == 2) && (nonPairItem instanceof StaffRole) )
				{
					itemText = "REMOVE_ACCESS";
				}
				else if ( (type == 2) && (nonPairItem instanceof OnlinePatientAccess) )
				{
					itemText = "AMEND_ACCESS";
				}
			}
			
			return itemText;
		}

		protected SmartList<String> getItemTags (Object o)
		{
			return null;
		}
	}

	public FamilyScreen()
	{
		setTitleFormatted ("Family");
	}
	
	/**
	 * Tags every element with the same section index; for example [a, b] with index 2 becomes [(a,
	 * 2), (b, 2)].
	 */
	private SmartList<Pair<Object, Integer>> wrapWithIndex (SmartList<Object> itemList, int index)
	{
		SmartList<Pair<Object, Integer>> result = new SmartList<Pair<Object, Integer>>();
		
		for (int i0 = 0; i0 < itemList.size(); ++i0)
		{
			Object item = itemList.get(i0);
			
			result.add (new Pair<Object, Integer> (item, index));
		}
		
		return result;
	}
	
	/**
	 * Appends up to three sections in a fixed order, each a heading followed by its items tagged
	 * 0, 1 and 2. A null or empty list adds neither heading nor items, so with only pending
	 * requests the result is that heading and its Pairs.
	 */
	private void addSections (SmartList items,
		SmartList accessibleRecords, SmartList pendingRequests, SmartList canAccess)
	{
		if (SmartList.isNullOrEmpty (accessibleRecords) == false)
		{
			items.add (Localizer.translateSimple ("People Whose Record You Can Access"));
			items.addAll (wrapWithIndex (accessibleRecords, 0));
		}
		
		if (SmartList.isNullOrEmpty (pendingRequests) == false)
		{
			items.add (Localizer.translateSimple ("Pending Requests to Share With You"));
			items.addAll (wrapWithIndex (pendingRequests, 1));
		}
		
		if (SmartList.isNullOrEmpty (canAccess) == false)
		{
			String title = Localizer.formatObject ("People Who Can Access {0} Record", getAccessTitleSuffix ());
			items.add (title);
			items.addAll (wrapWithIndex (canAccess, 2));
		}
	}
	
	/**
	 * After a username change the list is only a prompt heading plus the current role paired with
	 * section 0, so tapping it switches back. Otherwise online access entries are used when the
	 * patient has any, with staff roles as the fallback.
	 */
	private SmartList buildItems ()
	{
		SmartList result = null;
		
		if (AppState.hasUsernameChanged ())
		{
			result = new SmartList<>();
			result.add (Localizer.translateSimple ("Click to return to your own record."));
			
			StaffRole staff = StaffRole.getCurrentRole ();
			Pair<ClinicalEntity, Integer> entityPair = new Pair<ClinicalEntity, Integer> (staff, 0);
			
			result.add (entityPair);
		}
		else
		{
			Patient patient = Session.getBackgroundPatient();
			SmartList<OnlinePatientAccess> onlineAccess = patient.getOnlineAccess();
			
			if (SmartList.isNullOrEmpty (onlineAccess) == true)
			{
				result = buildStaffItems ();
			}
			else
			{
				result = buildOnlineItems (patient, onlineAccess);
			}
		}
		
		return result;
	}

	/**
	 * Entries that are ended or self-represented are skipped. When the current patient receives
	 * access, a role found with false makes the entry pending, otherwise one found with true makes
	 * it accessible, otherwise it is dropped. When the current patient is the representing side,
	 * the entry is listed only if a role is found with true.
	 */
	private SmartList buildOnlineItems (Patient patient, SmartList<OnlinePatientAccess> onlineAccessFromServer)
	{
		SmartList result = new SmartList<Object>();
	
		ArrayList<OnlinePatientAccess> accessList = removeDuplicateAccess (onlineAccessFromServer);
		String currentPatientUid = patient.getUniqueId();

		SmartList<Object> accessibleRecords = new SmartList<Object>();
		SmartList<Object> pendingRequests = new SmartList<Object>();
		SmartList<Object> peopleWhoCanAccessMine = new SmartList<Object>();
		
		for (int i0 = 0; i0 < accessList.size(); ++i0)
		{
			OnlinePatientAccess onlineAccess = accessList.get(i0);
			
			if ( (onlineAccess.hasEndedStaff ()) || (onlineAccess.isSelfRepresented ()) )
			{
				continue;
			}
			
			String patientUid = onlineAccess.getPatientUniqueId ();
			String representingId = onlineAccess.getPatientRepresentingId (); // the person granting permission to another person (who might be themselves)

			// If I am the The person receiving permission to access the record of another person, then:
			if (patientUid.equals (currentPatientUid))
			{
				if (StaffRole.findForPatient (onlineAccess, false) != null)
				{
					pendingRequests.add (onlineAccess);
				}
				else if (StaffRole.findForPatient (onlineAccess, true) != null)
				{
					// I can already access their record. I may encounter some other people I cannot access their record, just ignore them
					accessibleRecords.add (onlineAccess);
				}
			}
			// If I am the The person granting permission to access the record of my data representations , then:
			else if (representingId.equals (currentPatientUid))
			{
				// we only care if the user can access the request.
				// All pending and existing users can be amended
				if (StaffRole.findForPatient (onlineAccess, true) != null)
				{
					peopleWhoCanAccessMine.add (onlineAccess);
				}
			}
			else
			{
				// this state should never happen.
				Logger.logWarning ("Got an online patient access that does not include me, onlineAccessUniqueId: " + onlineAccess.getUniqueId ());
			}
		}
		
		addSections (result, accessibleRecords, pendingRequests, peopleWhoCanAccessMine);
		
		return result;
	}
	
	/**
	 * Fills the sections in the order addSections expects: enabled roles other than the user's own
	 * go to section 0, disabled roles to section 1, and shared-access roles to section 2. Section
	 * 2 StaffRoles get the remove action.
	 */
	private SmartList buildStaffItems ()
	{
		SmartList result = new SmartList<Object>();
		SmartList<StaffRole> fullyEnabled = StaffRole.getEnabledRoles ();
		fullyEnabled = excludeSelf (fullyEnabled);
		
		SmartList<StaffRole> pendingRequests = StaffRole.getDisabledRoles();
		SmartList<StaffRole> accessibleRecords = StaffRole.getSharedAccessRoles ();
		
		addSections (result, fullyEnabled, pendingRequests, accessibleRecords);
		
		return result;
	}
	
	/**
	 * Fills the third heading: the viewed record owner's first name in possessive form after a
	 * username change, otherwise the localized "Your".
	 */
	private static String getAccessTitleSuffix ()
	{
		String result = null;
		
		if (AppState.hasUsernameChanged ())
		{
			PersonName2 ownerStaff = Session.getBackgroundPatient ().getOwnerStaff ();
			result = Localizer.formatObjectInContext ("{0}'s", "for possession. i.e. Jo's", ownerStaff.getFirstName ());
		}
		else
		{
			result = Localizer.translateInContext ("Your", "belonging to you e.g. 'People Who Can Access Your Record");
		}
		return result;
	}
	
	/**
	 * Removes duplicate access where a person is set up to access another person's record more than once,
	 * keeping the first entry for each pair.
	 */
	private SmartList<OnlinePatientAccess> removeDuplicateAccess (SmartList<OnlinePatientAccess> accessList)
	{
		SmartList<OnlinePatientAccess> result = new SmartList<OnlinePatientAccess>();
		ExtendedHashSet<Pair<String, String>> accessSet = new ExtendedHashSet<Pair<String, String>>();
		
		// For entries (P, R1), (P, R1), (P, R2) the result keeps the first and the third.
		for (int i0 = 0; i0 < accessList.size(); ++i0)
		{
			OnlinePatientAccess access = accessList.get(i0);
			String patientUid = access.getPatientUniqueId();
			String representingId = access.getPatientRepresentingId();
			
			if (accessSet.add (new Pair<String, String> (patientUid, representingId)))
			{
				result.add (access);
			}
		}
		
		return result;
	}
	
	/**
	 * A role counts as self when its secondary patient is the patient in the current session;
	 * excludeSelf uses this to keep the user's own role out of section 0.
	 */
	private boolean isSelf (StaffRole staffMember)
	{
		PatientInfo patientDetails = staffMember.getSecondaryPatientDetails ();
		String myPatientUUID = Session.getBackgroundPatientId ();
		String otherPatientUUID = patientDetails.getPatientUniqueId ();
		boolean result = myPatientUUID.equals (otherPatientUUID);
		
		return result;
	}
	
	private void refreshList ()
	{
		SmartList items = buildItems();
		ListAdapter listAdapter = getListAdapter ();

		listAdapter.setItems(items);
	}
	
	private SmartList<StaffRole> excludeSelf (SmartList<StaffRole> staffList)
	{
		SmartList<StaffRole> result = new SmartList<StaffRole> ();
		
		for (int i0 = 0; i0 < staffList.size(); ++i0)
		{
			StaffRole staffMember = staffList.get(i0);
			
			if (isSelf (staffMember))
				continue;
			
			result.add (staffMember);
		}
		
		return result;
	}
	
	/**
	 * Besides the base behaviour, turns off list dividers and rebuilds the list from current data.
	 */
	public void hideFabButton()
	{
		super.hideFabButton();

		getListView ().setHasDivider (false);
		refreshList ();
	}
	
	/**
	 * Returns a message at the first problem: offline, failed context retrieval, or failed staff
	 * fetch. After a username change it returns null right after the contexts, without fetching
	 * staff roles. Otherwise the fetched roles are stored before RecordMessages' refresh message
	 * is returned.
	 */
	public Object fetchRefreshData ()
	{
		if (ApiClient.isOnlineAndReady () == false)
		{
			return "Unable to refresh screen as you are offline.";
		}

		RetrieveContextsReply retrieveContextsReply = new RetrieveContextsReply ();
		ServerResponse reply = ApiClient.send(retrieveContextsReply);

		if (ServerResponse.isSuccessful(reply) == false)
		{
			return Localizer.translateSimple("There was an error refreshing this screen. Please try again later.");
		}

		if (AppState.hasUsernameChanged())
		{
			return null;
		}

		StaffAtUnitRequest request = new StaffAtUnitRequest(false);
		reply = ApiClient.send(request);

		if (ServerResponse.isSuccessful(reply) == false)
		{
			return Localizer.translateSimple("There was an error refreshing this screen. Please try again later.");
		}

		StaffAtReplyHandler handler = (StaffAtReplyHandler) reply.getPayload();
		SmartList<StaffRole> staffRoles = handler.getRoles();

		DatabaseService.getInstance().storeStaffRoles(staffRoles);

		return RecordMessages.getRefreshErrorMessage();
	}
	
	public boolean handleUnknownAction (String actionCommand)
	{
		boolean result = false;
		
		// Matches the snackbar action offered by createLayout.
		if (actionCommand.equals("Give Access"))
		{
			AddFamilyMemberScreen.show();
			result = true;
		}
		
		return result;
	}
	
	protected ListAdapter createAdapter()
	{	
		SmartList items = buildItems();
		ListAdapter adapter = new FamilyListAdapter (this, items);
		
		return adapter;
	}
	
	public ViewItem createLayout() 
	{
		// Only offer to give access when the record shown is the user's own
		
		if (Session.getBackgroundPatientId ().equals (AppState.getCurrentStaffMember ().getPrimaryPatientDetailsId ()) == true)
		{
			showSnackbarTx ("Give Access", "pat_family_records");
		}
		
		return super.createLayout();
	}
	
	/**
	 * Every result goes to openLink, but the list is rebuilt only when the result is null.
	 */
	public void onRefreshResult(Object refreshError)
	{
		RecordMessages.openLink(refreshError);
		
		if (refreshError == null)
		{
			refreshList ();
		}
	}
	
	public boolean getRefreshable()
	{
		return true;
	}
	
	public SmartList<MenuEntry> getToolbarButtonsImpl()
	{
		return null;
	}

	@Override
	protected boolean isSearchEnabled()
	{
		return false;
	}
	
	
}
