/*
 * Screen for recording one numeric reading for the active patient: the user picks a date and a
 * read code, and an entry control for that code is built beneath them. createLayout builds the
 * fixed fields. hideFabButton then limits the code search, shows the entry control and starts
 * listening to the code selector, and showFabButton stops listening. Each change of the selected
 * code replaces the entry control through refreshFields. Saving validates the layout, writes the
 * entry's values into a new event for the chosen date, and saves the patient before the screen
 * closes.
 */
package app.clinical;

import app.clinical.LayoutContainer.Orientation;
import java.util.ArrayList;
import java.util.HashSet;

public final class AddReadingScreen2 extends Screen implements FilterChangeListener
{
	private DateTime date = DateTime.now();
	private ReadCode code = null;

	private LayoutContainer layout = null;
	private RowWrapper cardLayout = null;

	private DatePicker2 dateField = null;

	private ReadCodeFieldControl codeSelector = null;

	private CompositeReadingEntry sectionField = null;

	public AddReadingScreen2()
	{	
		setTitleFormatted("Add Reading");
	}

	private void showSelectedField()
	{
		if(this.code == null)
			return;

		// A new entry control is built on every call, so removeSelectedField must run first or the
		// old control stays in the card.
		this.sectionField = newScreenAdapter(this.code);
		this.cardLayout.addChild(this.sectionField);
	}

	private void loadReadingCodes()
	{
		CodeSearch codeSearch = codeSelector.getReadCodeSearch();
		
		// Only codes that have a numeric validator are offered in the search, and the set drops
		// any code listed twice.
		@SuppressWarnings("rawtypes") ArrayList includeNumeric = NumberValidator.getAll();
		
		HashSet<String> codeSet = new ExtendedHashSet<String>();
		for(int i = 0, size = includeNumeric.size(); i < size; ++i)
		{
			NumberValidator reading = (NumberValidator)includeNumeric.get(i);
			codeSet.add(reading.getCode());
		}
		codeSearch.setCodeSet(codeSet);
	}

	public ReadCode getCode()
	{
		return this.code;
	}

	public DateTime getDate()
	{
		return this.date;
	}

	@Override
	public boolean handleUnknownAction(final String cmd)
	{
		if(cmd.equals("Save"))
		{
			if(validateLayout())
			{
				saveReading();
			}
			return true;
		}
		return false;
	}

	@Override
	public ViewItem createLayout()
	{
		layout = createHorizontalPanel(Orientation.VERTICAL);

		cardLayout = createPanel(Orientation.VERTICAL);
		layout.addChild(cardLayout);	

		dateField = createDatePickerTx(DatePicker2.PickerMode.DATE_TIME, "Date");
		// The source property names match this screen's getDate/setDate and getCode/setCode pairs,
		// which is how the picked values reach the date and code fields.
		dateField.setSourceProperty("Date");
		cardLayout.addChild(dateField);

		codeSelector = createTextFieldTx("Reading");
		codeSelector.setMandatory(true);
		codeSelector.setSourceProperty("Code");
		cardLayout.addChild(codeSelector);

		// Cleared here because the entry control depends on the code and is added later by
		// refreshFields.
		this.sectionField = null;

		CodedEntryScreen.addDisclaimer(this, layout);
		showSnackbarTx("Save", "fab_save");

		return layout;
	}

	@Override
	public void hideFabButton()
	{
		super.hideFabButton();

		loadReadingCodes();
		
		refreshFields();

		codeSelector.addDataListener(this);
		setHelpText();
	}

	private void refreshFields()
	{
		removeSelectedField();
		showSelectedField();
	}

	private void removeSelectedField()
	{
		if(this.sectionField != null)
			cardLayout.removeChild(this.sectionField);
	}

	@Override
	public void showFabButton()
	{
		super.showFabButton();
		
		codeSelector.removeDataListener(this);
	}

	private void saveReading()
	{
		Patient patient = Session.getActivePatient();
		// The event takes the date chosen on the screen, not the save time. The entry control
		// writes its values into it before the patient is saved.
		Event event = Event.createForDate(patient, null, this.date);
		
		this.sectionField.saveChildren(patient, event);
		
		Session.savePatientThen(patient, true, new Runnable()
		{
			@Override
			public void run()
			{				
				// Runs only after the patient save completes, so the screen stays open until then.
				popOrFinish();
			}
		});
	}

	@Override
	public Object fetchRefreshData()
	{
		return null;
	}

	@Override
	public boolean getRefreshable()
	{
		return false;
	}

	@Override
	public void onRefreshResult(Object data)
	{

	}

	public static void openForCode(ReadCode code)
	{
		AddReadingScreen2 screen = new AddReadingScreen2();
		screen.setCode(code);
		ScreenRouter.openScreen(screen);
	}

	public void setCode(ReadCode code)
	{
		this.code = code;
	}

	public void setDate(DateTime date)
	{
		this.date = date;
	}

	@Override
	public void onFilterChanged(DataConnectComponent component)
	{
		if(component == codeSelector)
		{
			refreshFields();
		}
		else
		{
			SourcePropertyBinder.logUnrecognised(component);
		}
	}

	private void setHelpText()
	{
		String ts = AddReadingScreen2.class.getSimpleName();
		addShowcaseItemTx(cardLayout, ts + "_cardLayout", "Here you can record a reading, such as BP, pulse rate, or HDL cholesterol", false);
		addShowcaseItemTx(codeSelector, ts + "_codeSelector", "Search for a reading by name", false);
	}
}
