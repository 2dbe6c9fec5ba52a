/*
 * Menu entry, built with false, that opens a RecallAddScreen and reports action type 64.
 */
package app.clinical;

public class OfflineListScreen extends ScreenMenuItem {

	public OfflineListScreen() {
		super(false);
	}

	@Override
	public Screen createScreen() {
		return new RecallAddScreen();
	}

	@Override
	public int getActionType() {
		return 64;
	}
}
