/*
 * List adapter that shows appointment slots as cards. bindItem fills in the staff member's
 * details, a time range as the title and a multi-line caption. The primary action opens booking
 * for the slot with the organisation given at construction.
 */
package app.clinical;

class SlotPickerScreen extends ListAdapter<CardPanel, Slot>
{
	private Organisation handler = null;

	public SlotPickerScreen(Screen parent, Organisation handler)
	{
		super(parent);
		this.handler = handler;
	}

	/**
	 * Joins the staff name, staff location, branch, session type, slot type and price with CRLF.
	 * Branch, session type and slot type get their localized label only when they are not blank.
	 * Price stays empty unless PaymentHelper lists providers.
	 */
	private String buildDetails(Slot slot)
	{
		ClinicSession session = slot.getEvent();
		StaffRole importModel = session.getStaffMember();
		String worker = importModel.getFormalName();
		String staffLocation = buildLocation(importModel);
		String placeName = slot.getLocationName();

		if (!StringUtils.isBlank(placeName))
		{
			placeName = Localizer.formatObject("Branch: {0}", placeName);
		}

		String category = session.getType();

		if (!StringUtils.isBlank(category))
		{
			category = Localizer.formatObject("Session type: {0}", category);
		}

		String apptType = slot.getSlotTypeName();

		if (!StringUtils.isBlank(apptType))
		{
			apptType = Localizer.formatObject("Slot type: {0}", apptType);
		}

		String price = "";

		boolean shouldShowPrice = !SmartList.isNullOrEmpty(PaymentHelper.getProviders());

		if (shouldShowPrice)
		{
			price = session.getTotalChargeText();
		}

		String details = StringUtils.join("\r\n", worker, staffLocation, placeName, category, apptType, price);
		return details;
	}

	/**
	 * Returns the staff description, with the specialty description added on a new line when there
	 * is a specialty.
	 */
	public static String buildLocation(StaffRole importModel)
	{
		String provider = importModel.getDescription();
		Specialty specialty = importModel.getSpecialtiesView();

		if (specialty == null)
		{
			return provider;
		}
		else
		{
			provider = StringUtils.appendSeparated(provider, specialty.getDescription(), "\r\n");
			return provider;
		}
	}

	@Override
	public CardPanel createLayout(Screen parent, int stackPos)
	{
		boolean hasCaption = true;
		boolean hasDivider = false;
		CardPanel panel = new CardPanel(parent, hasDivider, hasCaption, true);
		return panel;
	}

	/**
	 * Joins the start and end times with " - ".
	 */
	public String formatSlotTime(Slot importModel)
	{
		DateTime start = importModel.getStart();
		DateTime end = DateTime.of(importModel.getEnd());
		return StringBuilders.concat(start.formatTime(), " - ", end.formatTime());
	}

	@Override
	public void bindItem(CardPanel layout, Slot item)
	{
		ClinicSession session = item.getEvent();
		StaffRole importModel = session.getStaffMember();
		importModel.bindPersonDetails(layout);

		String title = formatSlotTime(item);
		String caption = buildDetails(item);
		layout.setTitleText(title);
		layout.setCaptionText(caption);
	}

	@Override
	public void onPrimaryAction(Slot item)
	{
		AppointmentDetailsScreen.openBookingSlot(item, handler);
	}
	
	/**
	 * Returns the same text for every slot.
	 */
	@Override
	public String getItemText(Slot item) 
	{
		return "SelectSlot";
	}

	@Override
	public String getGhostText()
	{
		return Localizer.translateSimple("There are no appointments available on the selected day");
	}

}
