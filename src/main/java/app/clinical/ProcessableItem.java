package app.clinical;

/** An item with a start and end time, a type and a description.
*/
public interface ProcessableItem {
	DateTime getStartTime();

	long getDuration();

	String getDescription();

	boolean getInsertMode();

	int getType();

	boolean isOpen();

	DateTime getEndTime();
}
