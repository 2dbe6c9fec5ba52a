/*
 * Compact row widget for one fluid balance entry. It shows the entry's name, a signed volume as an
 * absolute number of millilitres, an "(e)" marker and an optional grey note, plus a Clear button.
 * createLayout builds the labels, and showEntry fills them from a PendingSpecialty and keeps that
 * entry for later actions. Tapping the row opens FluidObservationDialog on the held entry, and
 * Clear resets it. Both paths redraw through showEntry, so showEntry must have run before either
 * action.
 */
package app.clinical;

import app.clinical.LayoutContainer.Alignment;
import app.clinical.LayoutContainer.Orientation;

class FluidBalanceEntryPanel extends AbstractCompoundWidget
{
	private StyledText volumeLabel = null;

	private StyledText totalLabel = null;

	private StyledText estimateLabel = null;

	private StyledText noteLabel = null;

	private PendingSpecialty entry = null;

	public FluidBalanceEntryPanel(Screen screen)
	{
		super(screen);
		initLayout();
	}

	@Override
	public boolean onButtonPressed(String action)
	{
		if(action.equals("Clear"))
		{
			// Clear changes the held entry object itself, so any other holder of the same entry
			// sees the reset too.
			this.entry.reset();
			showEntry(this.entry);
		}
		else if(action.equals("Pressed"))
		{
			FluidObservationDialog.show(this.entry, new Consumer<PendingSpecialty>() {@Override
                public void accept(PendingSpecialty ob)
				{
					// The dialog hands back the edited entry, which becomes the held entry through
					// showEntry.
					showEntry(ob);
				}});
		}
		else
		{
			return super.onButtonPressed(action);
		}
		return true;
	}

	@Override
	protected ActionContainer createLayout(Screen screen)
	{
		RowWrapper rowWrapper = screen.createPanel(Orientation.HORIZONTAL);
		rowWrapper.setStretchColumn(1);
		rowWrapper.setStartGap(Spacing.SMALL);
		
		LayoutContainer labelLayout = screen.createHorizontalPanel(Orientation.VERTICAL);
		labelLayout.setItemGap(Spacing.NONE);
		rowWrapper.addAligned(labelLayout, Alignment.CENTRED);
		
		LayoutContainer rowPanel = screen.createHorizontalPanel(Orientation.HORIZONTAL);
		labelLayout.addChild(rowPanel);

		volumeLabel = screen.createBodyText();
		volumeLabel.setMaxLines(2);
		rowPanel.insertChild(volumeLabel, 6);

		totalLabel = screen.createBodyLabel("0 ml");
		totalLabel.setAutosizeText(true);
		LayoutContainer totalMlContainer = screen.createHorizontalPanel(Orientation.VERTICAL);
		totalMlContainer.addAligned(totalLabel, Alignment.END);
		rowPanel.insertChild(totalMlContainer, 2);

		estimateLabel = screen.createBodyLabel("");
		estimateLabel.setAutosizeText(true);
		rowPanel.insertChild(estimateLabel, 1);

		noteLabel = screen.createBodyLabel("");
		noteLabel.setStyle(StyledText.TextStyle.BODY_GREY);
		labelLayout.addChild(noteLabel);

		noteLabel.setVisible(false);

		TextDisplayable clearButton = screen.createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Clear");
		rowWrapper.addAligned(clearButton, Alignment.CENTRED);
		
		rowWrapper.setActionCommand("Pressed");
		return rowWrapper;
	}

	public void showEntry(PendingSpecialty entry)
	{
		this.entry = entry;
		this.volumeLabel.setText(entry.getSpecialtyName());
		// The timestamp value is shown as a volume without its sign; for example, -250 displays as
		// "250 ml".
		this.totalLabel.setText(Math.abs(entry.getTimestamp()) + " ml");

		// A dirty entry gets the translated "(e)" estimate marker. Otherwise the marker is
		// blanked, so a flag from an earlier entry does not linger.
		if(entry.isDirty())
		{
			this.estimateLabel.setText(Localizer.translateInContext("(e)", "Short label to indicate that a fluid balance entry is an estimated reading."));
		}
		else
		{
			this.estimateLabel.setText("");
		}
		
		String noteText = entry.getText();
		// The note label hides itself when there is no note text.
		noteLabel.setTextOrHide(noteText);
	}
}
