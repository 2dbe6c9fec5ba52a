/*
 * Form widget for choosing one location or several, shown as a tappable text field. Pressing the
 * field opens a single or multi picker. The chosen locations are kept in a list and written
 * through the binder to the bound source object: as a list in multi mode, otherwise as the first
 * location. loadChoiceFromSource reads in the opposite direction. The text field is bound to this
 * widget itself, so its displayed text comes from getLocationName.
 */
package app.clinical;

public final class LocationSelector extends AbstractCompoundWidget implements DataConnectComponent, Marker, ErrorField
{
	private TextInputField locationField = null;
	private SourcePropertyBinder adapter = new SourcePropertyBinder(this);
	private SmartList<Location> locations = null;
	private boolean useMultipleLocations = false;
	private String blankOptionText = ""; //text displayed for a blank option
	
	public LocationSelector(Screen screen, boolean useMultipleLocations)
	{
		super(screen);
		this.useMultipleLocations = useMultipleLocations;
		initLayout();
	}
	
	private void loadLocations()
	{
		if (useMultipleLocations)
			LocationPicker.showMulti(ExtendedHashSet.copyOf(locations), blankOptionText, new Consumer<SmartList<Location>>()
			{
				@Override public void accept(SmartList<Location> l)
				{
					locations = l;
					pushChoiceToSource();
				}
			});
		else
			LocationPicker.showSingle(blankOptionText, new Consumer<Location>()
			{
				@Override public void accept(Location l)
				{
					// A null pick becomes an empty list, which getLocationName shows as the blank
					// option text.
					locations = SmartList.ofNullable(l);
					pushChoiceToSource();
				}
			});
	}

	@Override public void loadChoiceFromSource()
	{
		if (useMultipleLocations)
		{
			// In multi mode the source property must hold a list of locations; in single mode it
			// holds one location or null.
			locations = (SmartList<Location>) adapter.loadData();
		}
		else
			locations = SmartList.ofNullable((Location) adapter.loadData());
	}

	@Override public boolean onButtonPressed(String command)
	{
		if (command.equals("SelectLocation"))
		{
			loadLocations();
			return true;
		}
		return super.onButtonPressed(command);
	}
	
	@Override public void removeDataListener(FilterChangeListener filterChangeListener)
	{
		adapter.removeListener(filterChangeListener);
	}

	@Override public SourcePropertyBinder getDataConnectAdapter()
	{
		return adapter;
	}

	@Override public CharSequence getError()
	{
		return locationField.getError();
	}
	
	public void setLocationName(String name)
	{
		// The displayed name is derived from the selected locations
	}

	public String getLocationName()
	{
		// A null or empty selection shows the blank option text instead of names.
		if(SmartList.isNullOrEmpty(locations))
			return blankOptionText;

		StringBuilder names = StringBuilders.newBuilder();
		for(int i=0;i<locations.size();i++)
			StringUtils.appendWithSeparator(names, locations.get(i).getDescription(), "\r\n");

		return StringBuilders.toStringAndWipe(names);
	}

	@Override public Marker getSourceObject()
	{
		return adapter.getSourceObject();
	}

	@Override public String getSourceProperty()
	{
		return adapter.getSourceProperty();
	}

	@Override public short getComponentType()
	{
		return 0;
	}

	@Override public boolean getDataSaved()
	{
		return true;
	}

	@Override public void addDataListener(FilterChangeListener filterChangeListener)
	{
		adapter.addListener(filterChangeListener);
	}

	@Override protected ActionContainer createLayout(Screen screen)
	{
		LayoutContainer layout = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		locationField = screen.createToggleTx(true, "Location");
		locationField.setSourceObject(this);
		// Binding the field to this widget makes it read getLocationName; writes through
		// setLocationName are ignored.
		locationField.setSourceProperty("LocationName");
		// This command is the one onButtonPressed handles to open the picker.
		locationField.setActionCommand("SelectLocation");
		layout.addChild(locationField);
		return layout;
	}
	
	public void setBlankOptionText(String blankOptionText)
	{
		this.blankOptionText = blankOptionText;
	}

	@Override public void setErrorText(String errorText)
	{
		locationField.setErrorText(errorText);
	}
	
	public void setHintText(String hintText)
	{
		locationField.setHintText(hintText);
	}
	
	public void setMandatory(boolean mandatory)
	{
		locationField.setMandatory(mandatory);
	}

	@Override public void setSourceObject(Marker object)
	{
		adapter.setSourceObject(object);
	}

	@Override public void setSourceProperty(String name)
	{
		adapter.setSourceProperty(name);
	}
	
	@Override public void pushChoiceToSource()
	{
		if (useMultipleLocations)
			adapter.save(locations);
		else
			adapter.save(locations.first());
	}	
}
