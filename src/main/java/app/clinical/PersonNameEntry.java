package app.clinical;

/**
 * Provides a pair of text fields for entering a person's first name and surname.
 *
 */
public class PersonNameEntry extends AbstractCompoundWidget implements Marker, DataConnectComponent,
        FilterChangeListener
{
    /**
     * Binds the source object's {@code sourceProperty} to the entered name.
     */
    private final SourcePropertyBinder connectAdapter = new SourcePropertyBinder(this);

    /**
     * Stores a pair of names.
     */
    private PersonName2 person = new PersonName2();

    /**
     * Holds the first name widget, or {@code null} if it is not shown.
     */
    private TextInputField firstNameField = null;

    /**
     * Holds the surname widget.
     */
    private TextInputField surnameField = null;

    /**
     * Instantiates an enabled widget.
     *
     */
    public PersonNameEntry(Screen p)
    {
        super(p);

        // The layout is built in the constructor, so the fields exist before init runs.
        initLayout();
    }

    /**
     * Updates the value associated with the {@code choice}.
     *
     */
    @Override
    public void onFilterChanged(DataConnectComponent source)
    {
        // A change in either field saves the whole name pair.
        pushChoiceToSource();
    }

    /**
     * Updates the choice value from the data source and update the view.
     *
     */
    @Override
    public void loadChoiceFromSource()
    {
        // The cast requires the bound property to hold a PersonName2.
        person = (PersonName2)connectAdapter.loadData();
    }

    @Override
    public void removeDataListener(FilterChangeListener m)
    {
        connectAdapter.removeListener(m);
    }

    @Override
    public SourcePropertyBinder getDataConnectAdapter()
    {
        return connectAdapter;
    }

    /**
     * Gets the first name field.
     *
     */
    public String getFirstName()
    {
        // Returns the cached name, not the text currently in the field widget.
        return person.getFirstName();
    }

    /**
     * Gets the object responsible for receiving the saved data for this widget.
     *
     */
    @Override
    public Marker getSourceObject()
    {
        return connectAdapter.getSourceObject();
    }

    /**
     * Gets the property to update with the current choice.
     *
     */
    @Override
    public String getSourceProperty()
    {
        return connectAdapter.getSourceProperty();
    }

    /**
     * Gets the surname field.
     *
     */
    public String getSurname()
    {
        return person.getSurname();
    }

    @Override
    public void addDataListener(FilterChangeListener m)
    {
        connectAdapter.addListener(m);
    }

    /**
     * Builds the layout depending on whether to use a simple or complex version of the widget.
     *
     */
    @Override
    protected ActionContainer createLayout(Screen s)
    {
        LayoutContainer v = s.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);

        // In the online demo there is no first name field, and it stays null. init, uninit and
        // validate all allow for this.
        if (!AccessRules.isOnlineDemo())
        {
            firstNameField = s.createToggleTx(false, "First name");
            firstNameField.setSourceProperty("FirstName");
            // Each name is limited to 50 characters.
            firstNameField.setMaximumLength(50);

            v.insertChild(firstNameField, 1);
        }

        surnameField = s.createToggleTx(false, "Surname");
        surnameField.setSourceProperty("Surname");
        surnameField.setMaximumLength(50);
        v.insertChild(surnameField, 1);

        return v;
    }

    /**
     * Instantiates and binds to the source.
     *
     */
    @Override
    public void init()
    {
        super.init();

        if (firstNameField != null)
        {
            firstNameField.addDataListener(this);
        }

        surnameField.addDataListener(this);
    }

    /**
     * Unbinds from the source.
     *
     */
    @Override
    public void uninit()
    {
        if (firstNameField != null)
        {
            firstNameField.removeDataListener(this);
        }

        surnameField.removeDataListener(this);

        super.uninit();
    }

    /**
     * Checks that the required names have been entered.
     *
     */
    public boolean validate()
    {
        // Both names must be non-null here. An empty name counts as missing.
        String myFirstName = person.getFirstName();
        boolean error = false;

        if (!AccessRules.isOnlineDemo())
        {
            // A first name is required only outside the online demo.
            if (myFirstName.length() < 1)
            {
                firstNameField.setErrorText(Localizer.translateSimple("You must enter a first name"));
                error = true;
            }
        }

        if (person.getSurname().length() < 1)
        {
            surnameField.setErrorText(Localizer.translateSimple("You must enter a surname"));
            error = true;
        }

        // Both names are checked, so each field shows its own error in a single pass.
        return !error;
    }

    /**
     * Sets the first name field.
     *
     */
    public void setFirstName(String value)
    {
        // Changes the cached name only. The source changes when pushChoiceToSource runs.
        person.setFirstName(value);

    }

    /**
     * Sets the object responsible for receiving the saved data for this widget.
     *
     */
    @Override
    public void setSourceObject(Marker o)
    {
        connectAdapter.setSourceObject(o);
    }

    /**
     * Sets the property to update with the current choice.
     *
     */
    @Override
    public void setSourceProperty(String sourceProperty)
    {
        connectAdapter.setSourceProperty(sourceProperty);
    }

    /**
     * Sets the surname field.
     *
     */
    public void setSurname(String value)
    {
        person.setSurname(value);
    }

    /**
     * Transfers the choice value to the data source.
     *
     */
    @Override
    public void pushChoiceToSource()
    {
        // Saves the whole PersonName2 to the bound property, not the single name that changed.
        connectAdapter.save(person);
    }

    /**
     * {@inheritDoc }
     *
     */
    @Override
    public short getComponentType()
    {
        return 0;
    }

    /**
     * {@inheritDoc }
     *
     */
    @Override
    public boolean getDataSaved()
    {
        // we'll assume data is always saved
        return true;
    }
}
