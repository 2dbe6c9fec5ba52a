package app.clinical;

/**
 * Menu item which can be used to request booking an appointment.
 */
public class BookAppointmentItem extends RecordAction
{
    public BookAppointmentItem()
    {
        setName("Book Appointment");
    }

    @Override
    protected void performActionImpl()
    {
        BookAppointmentTask.launch();
    }

    @Override
    public String getIdentifier()
    {
        return "appointments";
    }

    @Override
    public int getActionType()
    {
        return 61;
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }
}
