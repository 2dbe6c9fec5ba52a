/*
 * Sets up the shared coded-entry screen for recording procedures. It supplies a translated field
 * label, translated card text and the root key that the coded search starts from.
 */
package app.clinical;

public class AddProcedureScreen2 extends CodedEntryScreen {

	/**
	 * Constructor.
	 */
	public AddProcedureScreen2() {
		setTitleFormatted("Add Procedure");
	}

	public static void open() {
		ScreenRouter.openScreen(new AddProcedureScreen2());
	}

	@Override
	protected String getCodeFieldLabel() {
		return Localizer.translateSimple("Procedure");
	}

	@Override
	protected String getCardLayoutName() {
		String cardBody = "Here you can record surgical procedures, such as appendectomy, renal dialysis, or hip replacement";
		return Localizer.translateSimple(cardBody);
	}

	@Override
	protected String getSearchText() {
		// Returned as is, without Localizer, unlike the two display strings above.
		return "PROCEDURE_ROOT";
	}

}
