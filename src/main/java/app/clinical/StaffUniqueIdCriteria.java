package app.clinical;

import java.util.Calendar;

/**
 * Request for the items of one staff member, sent with the id given to the constructor.
 */
public class StaffUniqueIdCriteria extends EntityRequest
{
    private static int maxStaffId = 3; //Offset used for the last retrieve check
    private String staffUniqueId = "";

    /**
     * Creates the request for the given staff member.
     *
     * @param staffId - The unique id of the staff member chosen
     */
    public StaffUniqueIdCriteria(String staffId)
    {
        super(33, true);
        staffUniqueId = staffId;
    }

    @Override
    public ReplyMessage createResponseHandler()
    {
        //Prepare the callback handler to receive the response
        return new AppointmentListReplyHandler(staffUniqueId);
    }

    /**
     * Determines whether we want to include any items where the last occurrenceDate was on the
     * supplied date.
     *
     * @param t  The occurrenceDate to check against.
     * @return  Whether to include the given occurrenceDate.
     */
    @Override
    public boolean shouldIncludeLastRetrieve(DateTime t)
    {
        // Only items whose last occurrence falls strictly after the point returned by
        // offsetFromNow for the negated maxStaffId are included. An occurrence exactly at that
        // point is left out.
        return t.isAfter(DateTime.offsetFromNow(-maxStaffId,
                Calendar.DATE));
    }
    //Set the staff unique id to retrieve the items for the specified staff member
    @Override
    public void addExtraFields(XmlTag t)
    {
        // The id is written as passed to the constructor, so the reply handler and this field
        // always carry the same value.
        t.setString("StaffUniqueId", staffUniqueId);
    }

}//End of StaffUniqueIdCriteria
