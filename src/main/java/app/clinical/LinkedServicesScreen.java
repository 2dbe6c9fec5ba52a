/*
 * Builds pages that show which online services a patient's GP and other care organisations
 * provide. createLinkPages sorts the patient's care episodes into GP and other-organisation lists
 * and returns a GP page, an organisation page or a single no-link page, and each page's mode
 * chooses the section that createLayout builds. Service rows show a tick or a cross based on
 * availability flags on the organisation's online-access record. Pressing the floating button
 * ("Next" or "Continue") sets info item 14 and pops the page.
 */
package app.clinical;

import java.util.ArrayList;

public class LinkedServicesScreen extends Screen {
	/**
	 * The three page modes. The field starts at -1, but each factory passes one of these values.
	 */
	private static int MODE_GP = 0;
	private static int MODE_ORGANISATION = 1;
	private static int MODE_NONE = 2;
	
	private int mode = -1;
	/**
	 * Non-GP episodes shown on the organisation page; null for the no-link page.
	 */
	private SmartList<CareEpisode> orgList = null;
	/**
	 * The chosen GP episode, or null when the patient has none.
	 */
	private CareEpisode organisation = null;

	private LinkedServicesScreen(int mode, CareEpisode organisation, SmartList<CareEpisode> orgList) {
		super();
		setTitleFormatted("Your Links");
		this.mode = mode;
		this.organisation = organisation;
		this.orgList = orgList;
	}

	private String notEnabledText() {
		// Prefix chosen by mode; MODE_NONE gives an empty prefix, so the text begins "has not
		// enabled".
		String providerName = mode == MODE_GP ? "Your GP practice " : mode == MODE_ORGANISATION ? "This organisation " : "";
		return providerName + "has not enabled this service.";
	}
	
	private boolean isLinked(OnlinePatientAccess opa) {
		// A null access record counts as not linked.
		return opa != null && opa.isPatAppEnabled();
	}
	
	private boolean addServiceRow(OnlinePatientAccess opa, String service, long flag, LayoutContainer parent) {
		boolean enabled = opa.isServiceAvailable(flag);
		String caption = summaryText(flag, enabled);
		// Available services get a tick, unavailable ones a cross; the caption comes from
		// summaryText.
		String image = enabled ? "fab_tick" : "fab_cross";

		CardPanel cp = new CardPanel(this, false, false, false, false);
		cp.setTitleText(service);
		cp.setCaptionText(caption);
		cp.setImage(image);
		parent.addChild(cp);
		return enabled;
	}

	private void addServices(LayoutContainer parent, CareEpisode episode, OnlinePatientAccess summaryRecord) {
		LayoutContainer box = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		box.setPadding(Spacing.NONE, Spacing.NONE, Spacing.NONE, Spacing.NONE);
		parent.addChild(box);
		// With a null record only the empty, unpadded box is added.
		if(summaryRecord != null)
		{
			addServiceRow(summaryRecord, "Appointment Booking", 2L, box);
			addServiceRow(summaryRecord, "Medication Requesting", 4L, box);
			addServiceRow(summaryRecord, "Messaging", 512L, box);
			// The Summary Record row appears only on the GP page.
			if(mode == MODE_GP)
			{
				addServiceRow(summaryRecord, "Summary Record", 64L, box);
			};
			addMedicalRecordAccess(summaryRecord, box);
		}
		
	}

	private void addNotEnabledNote(LayoutContainer parent) {
		String providerName = mode == MODE_GP ? "Your GP practice " : mode == MODE_ORGANISATION ? "This organisation " : "";
		String text = providerName + "has not enabled online services, but you can still use the app to manage your personal health record.";
		StyledText st = createTextLines(text, 0);
		st.setStyle(StyledText.TextStyle.BODY);
		parent.addChild(st);
	}

	private void addMedicalRecordAccess(OnlinePatientAccess summaryRecord, LayoutContainer parent) {
		StyledText title = createBodyLabel("Medical Record Access");
		title.setStyle(StyledText.TextStyle.TITLE);
		parent.addChild(title);

		boolean isGP = summaryRecord.isServiceAvailable(128L);
		boolean nonGP = summaryRecord.isServiceAvailable(1L);
		// Access is shown as enabled when either flag 128 or flag 1 is available; the wording is
		// the GP text only in MODE_GP.
		boolean enabled = isGP || nonGP;

		String gpText = "You have access to view your GP medical record.\nYour GP determines how much of your record you can see.";
		String orgText = "You have access to view your medical record at this organisation.\nThis organisation determines how much of your record you can see.";
		String dynamicText = mode == MODE_GP ? gpText : orgText;

		String text = enabled ? dynamicText : notEnabledText();

		StyledText st = createTextLines(text, 0);
		st.setStyle(StyledText.TextStyle.BODY);
		parent.addChild(st);
	}

	private void addGpSection(LayoutContainer parent) {
		// The field must be non-null here; createLinkPages builds a GP page only when a GP episode
		// was found. The local name hides the field.
		Organisation organisation = this.organisation.getOrganisation();
		ContactDetailsItem cdi = new ContactDetailsItem(this, organisation, true, false);
		parent.addChild(cdi);
		OnlinePatientAccess opa = Session.getBackgroundPatient().findOnlineAccess(organisation);

		if(!isLinked(opa))
		{
			addNotEnabledNote(parent);
		}
		else
		{
			// A linked GP gets an intro line, its service rows and a caption pointing to the
			// Organisations screen.
			parent.addChild(createTextLines("Good news! Airmid is automatically linked to your GP, giving you access to the following services:", 0));
			addServices(parent, this.organisation, opa);
			StyledText moreInfo = createBodyLabel("Go to the Organisations screen to request access to services.");
			moreInfo.setMaxLines(0);
			moreInfo.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
			parent.addChild(moreInfo);
		}

	}

	private void addOrganisationSection(LayoutContainer parent) {
		
		// The intro depends on whether a GP episode exists; null means no GP page comes before
		// this one.
		String paragraph1 = organisation == null ? "Sorry, your GP practice does not support Airmid. However, we found that you are registered at these services which do support Airmid." : "We have also connected you to these additional services, which support connectivity with Airmid";
		StyledText tx = createBodyLabel(paragraph1);
		tx.setMaxLines(0);
		parent.addChild(tx);
		Patient patient = Session.getBackgroundPatient();
		int size = orgList.size();
		// Each organisation gets its own vertical panel holding its contact details, then either
		// the not-enabled note or its service rows.
		for (int i = 0; i < size; i++) {
			RowWrapper box = createPanel(LayoutContainer.Orientation.VERTICAL);
			parent.addChild(box);
			CareEpisode account = orgList.get(i);
			Organisation organisation = account.getOrganisation();
			ContactDetailsItem cdi = new ContactDetailsItem(this, organisation, true, false);
			box.addChild(cdi);
			OnlinePatientAccess opa = patient.findOnlineAccess(organisation);
			if(!isLinked(opa))
			{
				addNotEnabledNote(box);
			}
			else
			{
				addServices(box, account, opa);
			}
		}
		
	}


	public static SmartList<LinkedServicesScreen> create() {
		return createLinkPages(false, false);
	}

	public static SmartList<LinkedServicesScreen> createLinkPages(boolean hideGpData, boolean hideOrgData) {
		SmartList<LinkedServicesScreen> pages = new SmartList<>();
		Patient patient = Session.getBackgroundPatient();
		// When isPfsEnabled() is false, an empty list is returned and no page is shown.
		if(!patient.isPfsEnabled())
		{
			return pages;
		}
		
		ArrayList episodes = patient.getCareEpisodes();
		SmartList<CareEpisode> gpEpisodes = new SmartList<CareEpisode>();
		SmartList<CareEpisode> orgEpisodes = new SmartList<CareEpisode>();
		int len = episodes.size();
		for(int i = 0;i < len; ++i)
		{
			CareEpisode epi = (CareEpisode) episodes.get(i);
			// An episode with either flag bit is a GP episode. Any other episode is dropped when
			// its registration type equals 33554432 exactly or contains every bit of 1073741824.
			// For example, 1073741824 | 4 has those bits, so it is excluded.
			boolean isGpEpisode = epi.hasFlagBit1() || epi.hasFlagBit2();
			if(isGpEpisode)
			{
				gpEpisodes.add(epi);
			}
			else
			{
				long flags = epi.getRegistrationType();
				boolean isAreaCoord = flags == 33554432L;
				boolean isReferral = NumericUtils.hasAllFlags(flags, 1073741824L);
				if(!(isAreaCoord || isReferral))
				{
					orgEpisodes.add(epi);
				}

			}
		}
		// Hiding clears the lists after classification, so hidden GP episodes never fall into the
		// organisation list.
		if(hideGpData)
		{
			gpEpisodes.clear();	
		}
		if(hideOrgData)
		{
			orgEpisodes.clear();
		}
		CareEpisode gp = null;
		if(!gpEpisodes.isEmpty())
		{
			// After a case-insensitive sort, only the last GP episode gets a page; any others are
			// not shown.
			gpEpisodes.sortCaseInsensitive();
			gp = gpEpisodes.peekLast();
			
		};
		orgEpisodes.sortBy(CareEpisode.chronologicalComparator);
		if(gp != null) {pages.add(createGpPage(gp, orgEpisodes));}
		if(!SmartList.isNullOrEmptyList(orgEpisodes))
		{
			pages.add(createOrgPage(gp, orgEpisodes));
		}
		// When PFS is enabled the result holds one or two pages: GP then organisation, either one
		// alone, or the no-link page when both lists are empty.
		if(gp == null && SmartList.isNullOrEmptyList(orgEpisodes))
		{
			pages.add(createNoLinkPage());
		}
		return pages;
	}

	private void addNoLinkMessage(LayoutContainer parent) {
		HeadingPanel hp = new HeadingPanel(this);
		parent.addChild(hp);
		hp.setLocalizedHeading("No linked caring organisations");
		StyledText tx = createBodyLabel("Unfortunately, your GP practice doesn't support Airmid yet.");
		tx.setMaxLines(0);
		parent.addChild(tx);
		tx = createBodyLabel("You will not be able to book appointments or view your GP record for now, but you can still use the app to manage your personal health record.");
		tx.setMaxLines(0);
		parent.addChild(tx);
		tx = createBodyLabel("Airmid will be connecting with your practice soon - keep an eye on the app store for updates.");
		tx.setMaxLines(0);
		parent.addChild(tx);
	}

	public static LinkedServicesScreen createOrgPage(CareEpisode gp, SmartList<CareEpisode> orgs) {
		// The organisation page also receives the GP episode so its intro text can tell whether a
		// GP exists.
		LinkedServicesScreen page = new LinkedServicesScreen(MODE_ORGANISATION, gp, orgs);
		return page;
	}

	public static LinkedServicesScreen createGpPage(CareEpisode gp, SmartList<CareEpisode> orgs) {
		LinkedServicesScreen page = new LinkedServicesScreen(MODE_GP, gp, orgs);
		return page;
	}

	public static LinkedServicesScreen createNoLinkPage() {
		LinkedServicesScreen page = new LinkedServicesScreen(MODE_NONE, null, null);
		return page;
	}

	private String summaryText(long service, boolean enabled) {
		// Enabled services other than flag 64 get an empty caption.
		String summary = "";
		if(!enabled)
		{
			summary = notEnabledText();
		}
		else if(service == 64L)
		{
			summary = "You can view your Summary Record, which includes a subset of your medical record including medications and allergies.";
		}
		
		return summary;
	}

	@Override
	public boolean handleUnknownAction(String action) {
		// Both captions set info item 14 to true, save it, then pop. Other actions return false
		// instead of going to the superclass.
		if (action.equals("Next") || action.equals("Continue")) {
			MiscellaneousRecord first = AppState.findOrCreateInfo(14L);
			first.setBoolean(true);
			AppState.saveInfo(first);
			popOrFinish();
			return true;
		}
		return false;
	}

	@Override
	public ViewItem createLayout() {
		LayoutContainer box = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		box.setTopGap(Spacing.NONE);
		box.setBottomGap(Spacing.NONE);
		if(mode == MODE_NONE)
		{
			addNoLinkMessage(box);
		}
		else if(mode == MODE_GP)
		{
			addGpSection(box);
		}
		else if(mode == MODE_ORGANISATION)
		{
			addOrganisationSection(box);
		}
		else
		{
			Logger.logWarning("Unexpected mode: " + mode);
		}
		// "Next" appears only on a GP page that has organisations, because createLinkPages adds
		// the organisation page after it.
		if(mode == MODE_GP && !SmartList.isNullOrEmptyList(orgList))
		{
			setFloatingActionButtonTx("Next");
		}
		else
		{
			setFloatingActionButtonTx("Continue");
		}
		return box;
	}

	@Override
	public Object fetchRefreshData() {
		return null;
	}

	@Override
	public boolean getRefreshable() {
		return false;
	}

	@Override
	public void onRefreshResult(Object result) {
	}
}
