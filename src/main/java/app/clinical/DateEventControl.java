package app.clinical;

/**
 * Observation widget for a Ctv3DateField that edits its event date with a DatePicker2 bound to
 * this widget's DtEvent property; applyTo turns the chosen date and the notes into a promise on
 * the patient.
 */
public class DateEventControl extends ObservationWidget<Ctv3DateField>
{
    private DatePicker2 dateControl = null;

    public DateEventControl(Ctv3DateField entity)
    {
        super(entity);
    }

    @Override
    public void reset()
    {
        setDtEvent(null);

        // dateControl exists only after buildWidget, so reset must not be called before the widget
        // is built; reloading makes the picker show the cleared date.
        dateControl.loadChoiceFromSource();
    }

    @Override
    protected ViewItem buildWidget(Screen screen)
    {
        Ctv3DateField entity = getEntity();
        boolean allowPast = entity.isAllowPast();
        boolean allowFuture = entity.isAllowFuture();
        boolean showTimeComponent = entity.isShowTimeComponent();

        // Date only, unless the entity asks for a time component.
        DatePicker2.PickerMode mode = DatePicker2.PickerMode.DATE;
        if(showTimeComponent)
        {
            mode = DatePicker2.PickerMode.DATE_TIME;
        }
        dateControl = screen.createDatePicker(mode);
        dateControl.setSourceObject(this);
        dateControl.setSourceProperty("DtEvent");
        dateControl.setMandatory(isMandatory());
        dateControl.setAllowPast(allowPast);
        dateControl.setAllowFuture(allowFuture);

        return buildLayout(screen, dateControl);
    }

    @Override
    public boolean isEditable()
    {
        return DateTime.isSet(getDtEvent());
    }

    @Override
    public void applyTo(Patient patient)
    {
        getEntity().createPromiseByName(getNotes(), patient, getDtEvent());
    }

    @Override
    protected String getValueText()
    {
        return getDtEvent().toDisplayString();
    }
}
