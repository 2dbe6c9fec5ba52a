package app.clinical;

import java.util.ArrayList;

/**
 * Menu action that groups the available templates by owning organisation. Picking an organisation
 * opens that organisation's templates.
 */
public class TemplateListItem extends RecordAction
{
	public TemplateListItem()
	{
		if (AppState.isPatientApp())
			setName("Surveys");
		else
			setName("Questionnaires and Templates");
	}

	private void addRecipientSection(Organisation forOrg,
		MultiValueMap<Organisation, SmartList<Template>> orgToTemplatesMapping)
	{
		final SmartList<Template> recipientsTemplates = orgToTemplatesMapping.get(forOrg);
		String blankOrgString = Localizer.translateSimple("Airmid");

		// When forOrg yields no name, the label is the patient-app or system-wide text instead.
		final String title = Organisation.getNameOr(forOrg, AppState.isPatientApp() ?
			blankOrgString : Localizer.translateSimple("System Wide"));

		final String formattedTitle = formatTitle(title);
		SearchPage.open(formattedTitle, getSubtitle(forOrg), recipientsTemplates);
	}

	@Override
	protected final void performActionImpl()
	{
		MultiValueMap<Organisation, SmartList<Template>> orgToTemplatesMapping =
			new MultiValueMap<>();

		Patient patient = Session.getForegroundPatient();
		ArrayList<Template> templates = getItems();

		for (int i=0; i<templates.size(); i++)
		{
			Template currentTemplate = templates.get(i);
			// Templates are grouped under the organisation their owner uid resolves to, so one
			// organisation can hold several templates.
			final Organisation owningOrg = patient.findOrganisationByUid(currentTemplate.getOwner());

			orgToTemplatesMapping.addValue(owningOrg, currentTemplate);
		}

		SmartList<Organisation> orgs = orgToTemplatesMapping.keyList();
		String blankOrgString = Localizer.translateSimple("Airmid");

		SortedItemPicker.show(getName(), getEmptyMessage(),
			AppState.isPatientApp() ? blankOrgString :
				Localizer.translateSimple("System Wide"), orgs, new Consumer<Organisation>()
			{
				// Called with the organisation the user picked. It opens the search page for that
				// organisation's templates.
				public void accept(Organisation recipients)
				{
					addRecipientSection(recipients, orgToTemplatesMapping);
				}
			});
	}

	/**
	 * Override point for subclasses that list a different set of templates.
	 */
	protected SmartList<Template> getItems()
	{
		return Template.getAvailableForms(false);
	}

	protected String getEmptyMessage()
	{
		// A different empty message depending on whether this is the patient app.
		return AppState.isPatientApp() ?
			Localizer.translateSimple("There are currently no surveys available.") :
			Localizer.translateSimple("There are currently no questionnaires or templates available.");
	}

	/**
	 * Adds any extra formattings or describing sentences to a title.
	 * @param existingTitle Text to modify with further description.
	 * @return Modified title string.
	 */
	protected String formatTitle(String existingTitle)
	{
		// Hook for subclasses; the base returns the title unchanged.
		return existingTitle;
	}

	@Override
	public String getIdentifier()
	{
		return "pat_template";
	}

	@Override
	public int getActionType()
	{
		return 32;
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}

	/**
	 * Get the subtitle text to display underneath
	 * the title.
	 * @return Subtitle text to display.
	 */
	protected String getSubtitle(Organisation org)
	{
		// The base class gives no subtitle.
		return "";
	}
}
