/*
 * Form for creating or editing a fluid balance target: a millilitre value, a start date and an
 * optional end date. openForCreate and openForEdit copy the target's fields into this screen with
 * mode 1 or 0, and the fields read and write those copies through their source properties.
 * hideFabButton sets which fields are editable and the value's lower bound. On Ok the screen
 * validates, writes the copies back into the same target object, marks it for save, passes it to
 * the callback and closes.
 */
package app.clinical;

import app.clinical.LayoutContainer.Orientation;

public class FluidBalanceTargetScreen extends Screen
{
	private long				value		 	= 0l;
	private DateTime			startDate		= DateTime.today();
	private DateTime			endDate 		= DateTime.empty();
	/**
	 * 1 means create and 0 means edit, set only by openScreen. The default -1 is logged as
	 * unhandled.
	 */
	private int					mode			= -1;
	private Consumer<FluidBalanceTarget>	callback		= null;
	private FluidBalanceTarget	target			= null;

	private LongEditApi			valueField		= null;
	private DatePicker2 			startDateField	= null;
	private DatePicker2 			endDateField	= null;

			
	public static void openForCreate(FluidBalanceTarget record, Consumer<FluidBalanceTarget> callback)
	{
		FluidBalanceTargetScreen.openScreen(1, record, callback);		
	}

	public static void openForEdit(FluidBalanceTarget record, Consumer<FluidBalanceTarget> callback)
	{
		FluidBalanceTargetScreen.openScreen(0, record, callback);
	}

	private static void openScreen(int mode, FluidBalanceTarget record, Consumer<FluidBalanceTarget> callback)
	{
		FluidBalanceTargetScreen screen = new FluidBalanceTargetScreen();
		// Values are copied from the record before the screen opens, so the fields start with the
		// record's duration, start time and end time.
		screen.mode = mode;
		screen.callback = callback;
		screen.target = record;
		screen.value = record.getDuration();
		screen.startDate = record.getStartTime();
		screen.endDate = record.getEndTime();
		ScreenRouter.openScreen(screen);
	}
	
	public FluidBalanceTargetScreen()
	{
		setTitleFormatted("Fluid Balance Target");
	}

	@Override
	protected ViewItem createLayout()
	{
		LayoutContainer panel = createHorizontalPanel(Orientation.VERTICAL);
		
		StyledText typeLbl = createTextLines(FluidBalanceTargets.typeLabel(target.getType()), 0);
		typeLbl.setStyle(StyledText.TextStyle.HEADING);
		panel.addChild(typeLbl);

		valueField = createIntegerInputTx("Target value in millilitres");
		valueField.setSourceProperty("Value");
		valueField.setHintText("Target Value");
		valueField.setMandatory(true);
		valueField.setSuffix(Localizer.translateSimple("ml"));
		panel.addChild(valueField);

		startDateField = createDatePickerTx(DatePicker2.PickerMode.DATE, "Start date");
		startDateField.setSourceProperty("StartDate");
		startDateField.setHintText("Start Date");
		startDateField.setMandatory(true);
		startDateField.setAllowFuture(true);
		startDateField.setAllowPast(false);
		panel.addChild(startDateField);

		endDateField = createDatePickerTx(DatePicker2.PickerMode.DATE, "End date");
		endDateField.setSourceProperty("EndDate");
		endDateField.setHintText("End Date");
		endDateField.setMandatory(false);
		endDateField.setAllowFuture(true);
		endDateField.setAllowPast(false);
		panel.addChild(endDateField);

		setFloatingActionButtonTx("Ok");

		return panel;
	}

	@Override
	public void hideFabButton()
	{
		super.hideFabButton();
		// In create mode only the end date can be changed; in edit mode all three fields are
		// enabled.
		if(mode == 0)
		{
			valueField.setPxEnabled(true);
			startDateField.setPxEnabled(true);
			endDateField.setPxEnabled(true);
		}
		else if(mode == 1)
		{
			valueField.setPxEnabled(false);
			startDateField.setPxEnabled(false);
			endDateField.setPxEnabled(true);
		}
		else
		{
			Logger.logWarning("Unhandled mode " + mode);
		}

		// Type 0 lets the value go negative, while type 1 and any other type keep it at zero or
		// above.
		switch(target.getType())
		{
			case 0:
				valueField.setMinimum(Long.MIN_VALUE);
				break;
			case 1:
				valueField.setMinimum(0l);
				break;
			default:
				Logger.logWarning("Unhandled type " + target.getType());
				valueField.setMinimum(0l);
		}
	}

	public DateTime getEndDate()
	{
		return endDate;
	}

	public DateTime getStartDate()
	{
		return startDate;
	}

	public long getValue()
	{
		return value;
	}

	@Override
	protected boolean isValid()
	{
		if(!super.isValid())
			return false;

		// An unset end date passes. A set one must be strictly after the start, so an end equal to
		// the start is rejected.
		if(DateTime.isSet(this.endDate) && !this.endDate.isAfter(this.startDate))
		{
			Dialogs.setErrorLocalized(endDateField, "End date must be after start date");
			return false;
		}
		
		return true;
	}

	@Override
	public boolean handleUnknownAction(String cmd )
	{
		if(cmd.equals("Ok"))
		{
			if(isValid())
			{
				// Value and start are written back only in edit mode, matching the fields
				// hideFabButton leaves enabled. The end date is written in both modes.
				if(mode == 0)
				{
					target.setTargetMillilitres(value);
					target.setDtStart(startDate);
				}
				
				// An unset end date is written as the maximum date (no end), which clears any end
				// the target had before.
				if(DateTime.isSet(endDate))
				{
					target.setDtEnd(endDate);
				}
				else
				{
					target.setDtEnd(DateTime.maxValue());
				}

				target.markDirtyForSave();

				// The target is already updated and marked dirty before the callback runs, and the
				// callback is optional.
				if(callback != null)
					callback.accept(target);

				popOrFinish();
			}
			return true;
		}

		return false;
	}

	public void setEndDate(DateTime endDate)
	{
		this.endDate = endDate;
	}

	public void setStartDate(DateTime startDate)
	{
		this.startDate = startDate;
	}

	public void setValue(long targetMillisLitres)
	{
		this.value = targetMillisLitres;
	}

	@Override
	public void onLeave()
	{
		super.onLeave();
	}

	
}
