package app.clinical;

/**
 * Coded entry screen for allergies; its code lookups use the ALLERGY search type.
 */
public class AllergyPage extends CodedEntryScreen
{
	public AllergyPage()
	{
		setTitleFormatted("Add Allergy");
	}

	/**
	 * Each call opens a new screen instance.
	 */
	public static void show()
	{
		ScreenRouter.openScreen(new AllergyPage());
	}

	@Override
	protected String getCodeFieldLabel()
	{
		return Localizer.translateSimple("Allergy");
	}

	@Override
	protected String getCardLayoutName()
	{
		return Localizer.translateSimple("Here you can record your allergies");
	}

	/**
	 * The search type used when looking up a clinical code for an allergy.
	 * @return Search text type.
	 */
	@Override
	protected String getSearchText()
	{
		return "ALLERGY";
	}
}
