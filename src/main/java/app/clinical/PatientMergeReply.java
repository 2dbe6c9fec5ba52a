/*
 * Reads a merge result code from a merge reply and turns it into a completion decision and a user
 * message. readXml must run before notifyIfComplete or getMergeMessage. Until then the code is -1,
 * which counts as not complete and takes the default message path.
 */
package app.clinical;

public class PatientMergeReply implements ReplyMessage
{
  private int mergeResult = -1;

  // PatientMergeReply

  public boolean notifyIfComplete(ClinicalTask task)
  {
    // Codes 200, 202, 203 and 205 complete the task. Every other code, including the failure codes
    // listed below, leaves it running and returns false.
    boolean complete = (mergeResult == 203) ||
                       (mergeResult == 200) ||
                       (mergeResult == 205) ||
                       (mergeResult == 202);

    if (complete)
    {
      task.complete();
    }

    return complete;
  }

  public String getMergeMessage()
  {
    String message = "";

    switch (mergeResult)
    {
      case 200:
        message = Localizer.translateSimple("A merge has already been scheduled.");
        break;
      case 203:
        message = Localizer.translateSimple("We have scheduled to merge with your patient record this evening if the merge was requested before 12:00 noon on a normal working day. Otherwise, we will merge your record overnight on the next working day. After the merge has occurred, you will be able to view medical information that your doctor has consented to share with you.");
        break;
      case 202:
        message = Localizer.translateSimple("We have successfully joined to your patient record, please log out and back in again.");
        break;
      case 205:
        message = Localizer.translateSimple("Your record has already been merged.");
        break;
      case 201:
      case 204:
      case 206:
      case 207:
      case 208:
        message = Localizer.translateSimple("Failed to merge records. Please try again later.");
        break;
      default:
        // Codes not listed above are looked up as error messages. When the lookup returns an empty
        // string, the generic failure text is used.
        message = ErrorMessages.getErrorMessage(mergeResult);

        if (message.isEmpty())
        {
          message = Localizer.translateSimple("Failed to merge records. Please try again later.");
        }
        break;
    }

    return message;
  }

  // ReplyMessage

  public void readXml(XmlTag tag) throws BookingException
  {
    mergeResult = tag.getInt("PatientMergeResponse");
  }

  public boolean isValid(XmlTag tag)
  {
    return true;
  }

  public String getTagName()
  {
    return "PatientAppSchedulePatientMergeReply";
  }
}
