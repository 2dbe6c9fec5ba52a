/*
 * Shows ShiftDetail items as swipeable cards. Tapping a card opens the shift for editing in
 * ShiftDetailsScreen. Swiping a card ends the shift at once and offers an UNDO action that
 * reverses it.
 */
package app.clinical;

/**
 * Inner class controlling behaviour of collection view control.
 */
class ShiftListAdapter extends ListAdapter<CardPanel, ShiftDetail>
{

	public ShiftListAdapter(final Screen s)
	{
		super(s);
	}

	@Override
	public CardPanel createLayout(final Screen s, final int viewType)
	{
		CardPanel p = new CardPanel(s, true, true, false);
		return p;
	}

	@Override
	public void onItemSwiped(final ShiftDetail shift, final int position)
	{
		// The shift is ended before the message appears; UNDO restores it by clearing the end time
		// and ended flag, saving again and refreshing the screen's roles.
		ShiftDetail.endShifts(SmartList.singleton(shift));
		// Requires the adapter's screen to be a ShiftDetailsScreen2, since the cast fails
		// otherwise. The screen is captured here so the later UNDO can refresh it.
		final ShiftDetailsScreen2 screen = (ShiftDetailsScreen2) getScreen();
		Dialogs.showLegacyMessageAction("Shift has been ended.", "UNDO", new Runnable()
		{
			@Override
			public void run()
			{
				shift.setEndTime(DateTime.empty());
				shift.setEndedSet(EndedFlag.cleared());
				SaveEntityJob.save(shift);
				screen.refreshRoles();
			}
		});
	}

	@Override
	public void bindItem(final CardPanel card, final ShiftDetail shiftDetail)
	{
		card.setTitleText(shiftDetail.getPlaceOrSpecialtyText());
		card.setCaptionLines(SmartList.ofNonBlank(shiftDetail.getRecordIdText(), shiftDetail.getTimeRangeText()));
		// The unsaved-data image marks shifts that are new or have unsent edits; otherwise the
		// image is cleared.
		if (shiftDetail.getInsertMode() || shiftDetail.getDirty())
		{
			card.setImageOrHide("unsaved_data");
		} else
		{
			card.setImageOrHide("");
		}
	}

	@Override
	public void onPrimaryAction(final ShiftDetail item)
	{
		ShiftDetailsScreen.openEdit(item);
	}

	@Override
	public String getGhostText()
	{
        final String message = Localizer.translateSimple("You have no roles currently configured.");
		return message;
	}

	@Override
	public String getItemText(final ShiftDetail item)
	{
		// Every item returns the same text, whatever the shift.
		return "ShowDetails";
	}

	@Override
	public boolean getSwipeable()
	{
		return true;
	}
}
