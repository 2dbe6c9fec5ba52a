/*
 * Shows the background patient's open accounts as a list in which each run of accounts from the
 * same organisation follows that organisation's name as a heading. buildMembershipList produces a
 * mixed list of String headings and PatientAccount items, and the nested adapter chooses a heading
 * or card view from each item's class. hideFabButton registers the screen with the patient update
 * listener and showFabButton removes it; in between, each onCompleted call rebuilds the list. The
 * "Buy Membership" snackbar action opens MembershipScreen3, and the primary action on an account
 * opens MembershipsScreen for it.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Lists the patient's open memberships, grouped by organisation.
 */
public class MembershipsScreen2 extends SearchableListScreen implements CompletionCallback {

	public MembershipsScreen2() {
		setTitleFormatted("Memberships");
	}

	/**
	 * A heading is added only when the org uid differs from the previous account's, so the
	 * grouping depends on getOpenAccountsSorted keeping each organisation's accounts together.
	 * Example: accounts with orgs A, A, B give [name of A, account 1, account 2, name of B,
	 * account 3]. lastOrgUid starts as the empty string, so the first account gets a heading
	 * unless its own org uid is empty.
	 */
	private SmartList buildMembershipList() {
		Patient patient = Session.getBackgroundPatient();
		ArrayList<PatientAccount> accounts = patient.getOpenAccountsSorted();
		SmartList items = new SmartList();
		int count = accounts.size();
		String lastOrgUid = "";
		for (int index = 0; index < count; index++) {
			PatientAccount account = accounts.get(index);
			String orgUid = account.getOrg();
			if (!orgUid.equals(lastOrgUid)) {
				Organisation organisation = patient.findOrganisationByUid(orgUid);
				items.add(organisation.getName());
			}
			items.add(account);
			lastOrgUid = orgUid;
		}
		return items;
	}

	/**
	 * Display the list of memberships.
	 */
	public static void show() {
		MembershipsScreen2 screen = new MembershipsScreen2();
		ScreenRouter.openScreen(screen);
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
		// be notified so that the list can be rebuilt
		PatientUpdateListener listener = PatientUpdateListener.getInstance();
		listener.addListener(this);
		getListView().setHasDivider(false);
	}

	@Override
	public Object fetchRefreshData() {
		// No data is fetched on refresh; the message from RecordMessages is handed to
		// onRefreshResult, which passes it to RecordMessages.openLink.
		return RecordMessages.getRefreshErrorMessage();
	}

	@Override
	public void showFabButton() {
		super.showFabButton();
		// Unregisters the listener added in hideFabButton, so onCompleted no longer rebuilds the
		// list after this.
		PatientUpdateListener listener = PatientUpdateListener.getInstance();
		listener.removeListener(this);
	}

	@Override
	protected boolean isSearchEnabled() {
		return false;
	}

	@Override
	public void onCompleted() {
		// Replaces the adapter's items with a freshly built list, so headings and cards follow the
		// patient's current open accounts.
		SmartList items = buildMembershipList();
		getListAdapter().setItems(items);
	}

	@Override
	public boolean handleUnknownAction(String action) {
		boolean done = false;
		if (action.equals("Buy Membership")) {
			MembershipScreen3.open();
			done = true;
		}
		return done;
	}

	@Override
	protected ListAdapter createAdapter() {
		// The initial contents come from the same builder that onCompleted uses.
		SmartList items = buildMembershipList();
		Screen screen = this;
		return new MembershipListAdapter(screen, items);
	}

	@Override
	public ViewItem createLayout() {
		showSnackbarTx("Buy Membership", "patientrecord_membership");
		return super.createLayout();
	}

	@Override
	public void onRefreshResult(Object result) {
		RecordMessages.openLink(result);
	}

	@Override
	public boolean getRefreshable() {
		return true;
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl() {
		return null;
	}

	private static class MembershipListAdapter extends ListAdapter<AbstractCompoundWidget, Object> {

		/**
		 * View-type ids: cardType is used for PatientAccount items shown as cards, and accountType
		 * for String organisation headings.
		 */
		private int cardType = 1;
		private int accountType = 2;

		public MembershipListAdapter(Screen screen, SmartList items) {
			super(screen, items);
		}

		@Override
		public void onPrimaryAction(Object item) {
			// Headings do nothing on the primary action; only account rows open a screen.
			if (item instanceof PatientAccount) {
				PatientAccount account = (PatientAccount) item;
				MembershipsScreen.open(account);
			}
		}

		@Override
		public String getItemText(Object item) {
			// Only account rows get the "Details" text; headings return null.
			String details = null;
			if (item instanceof PatientAccount) {
				details = "Details";
			}
			return details;
		}

		@Override
		protected SmartList<String> getItemTags(Object item) {
			return null;
		}

		@Override
		public AbstractCompoundWidget createLayout(Screen screen, int viewType) {
			// An unknown view type is logged and yields null.
			AbstractCompoundWidget item = null;
			if (viewType == cardType) {
				item = new CardPanel(screen, true, true, false);
			} else if (viewType == accountType) {
				item = new HeadingPanel(screen);
			} else {
				Logger.logWarning("Unknown type " + viewType);
			}
			return item;
		}

		@Override
		public void bindItem(AbstractCompoundWidget abstractWidget, Object item) {
			// The widget class decides the cast: getItemViewType and createLayout pair a CardPanel
			// with a PatientAccount and a HeadingPanel with a String.
			if (abstractWidget instanceof CardPanel) {
				PatientAccount account = (PatientAccount) item;
				String description = account.getAccountDesc();
				String balance = account.getBalanceDesc();
				String approver = account.getAuditUserName();
				String tooltip = account.getEndedText();
				String uid = account.getPatientGroupUid();
				CardPanel card = (CardPanel) abstractWidget;
				card.setImageOrHide("membership_card_1");
				card.setTitleText(description);
				SmartList<String> subtitle = new SmartList<String>();
				// The balance line is left out when the currency type is 4.
				if (account.getCurrencyType() != 4L) {
					String member = Localizer.formatObject("Balance: {0}", balance);
					subtitle.add(member);
				}
				// With no ended text the line reads "From approver"; with ended text and an ok
				// status it reads "From approver (pending payment)"; otherwise it reads "From
				// approver to ended text".
				if (!StringUtils.isBlank(tooltip)) {
					if (account.isStatusOk()) {
						subtitle.add(Localizer.formatObject("From {0} (pending payment)", approver));
					} else {
						subtitle.add(Localizer.formatTwoObjects("From {0} to {1}", approver, tooltip));
					}
				} else {
					subtitle.add(Localizer.formatObject("From {0}", approver));
				}
				// A blank patient group uid labels the account as personal, otherwise as a group
				// account.
				if (StringUtils.isBlank(uid)) {
					subtitle.addLabel("Personal account");
				} else {
					subtitle.addLabel("Group account");
				}
				card.setCaptionLines(subtitle);
			} else if (abstractWidget instanceof HeadingPanel) {
				HeadingPanel headingPanel = (HeadingPanel) abstractWidget;
				String orgDesc = (String) item;
				headingPanel.setHeading(orgDesc);
			}
		}

		@Override
		public String getGhostText() {
			String message = Localizer.translateSimple("There are no memberships to display.");
			return message;
		}

		@Override
		public int[] getItemTypes() {
			return new int[] { cardType, accountType };
		}

		@Override
		public int getItemViewType(Object item) {
			// Items that are neither accounts nor Strings get -1, which createLayout then logs as
			// an unknown type.
			int count = -1;
			if (item instanceof PatientAccount) {
				count = cardType;
			} else if (item instanceof String) {
				count = accountType;
			} else {
				Logger.logWarning("Unknown item " + item);
			}
			return count;
		}

	}

}
