package app.clinical;

/**
 * State queries and a name setter for a patient record model.
 */
public interface PatientRecordModel extends LookupConstants {

	boolean isActive();

	boolean isLocked();

	ReplyMessage getViewModel();

	long getTimestamp();

	boolean isChanged();

	XmlTag getRecord();

	boolean isSaved();

	void setName(String name);

	boolean isNew();

	boolean isDirty();

}
