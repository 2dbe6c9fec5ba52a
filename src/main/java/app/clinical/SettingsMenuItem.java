/*
 * A menu item named Settings that opens a fitness settings screen.
 */
package app.clinical;

public class SettingsMenuItem extends ScreenMenuItem {

	public SettingsMenuItem() {
		super(true);
		
		this.setName("Settings");
	}

	@Override
	public String getIdentifier() {
		return "patientrecord_settings";
	}
	
	@Override
	public Screen createScreen() {
		return new FitnessSettingsScreen();
	}

	@Override
	public int getActionType() {
		return 14;
	}
}
