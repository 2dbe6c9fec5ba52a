/*
 * Shows a questionnaire as a list of section headings and question rows. getItemViewType maps a
 * section to 0, a bare Question to 1 and a QuestionItem2 to 2; createLayout makes a heading panel
 * for 0 and a QuestionAnswerView for 1 and 2, and bindItem fills it by the code from getItemType,
 * passing null as the item for type 1. These codes must stay the same across all four methods.
 */
package app.clinical;

/*package*/ class QuestionnaireListAdapter extends ListAdapter {

	public QuestionnaireListAdapter(Screen container) {
		super(container);
	}

	@Override
	public void bindItem(ViewItem item, Object properties) {
		int what = getItemType(properties);
		
		if (what == 0) {
			((HeadingPanel)item).setHeading(((QuestionnaireSection) properties).getDisplayText());
		} else if (what == 1) {
			((QuestionAnswerView)item).setAnswer((Question) properties, null);
		} else if (what == 2) {
			QuestionItem2 qitem = (QuestionItem2) properties;
			((QuestionAnswerView)item).setAnswer(qitem.getQuestion(), qitem);
		}		
	}

	@Override
	public String getGhostText() {
		return Localizer.translateSimple("There is nothing in this questionnaire to display.");
	}

	@Override
	public int[] getItemTypes() {
		return new int[] {0, 1, 2};
 	}

	@Override
	public ViewItem createLayout(Screen container, int itemType) {
		if (itemType == 0) {
			return new HeadingPanel(container);
		} else if (itemType == 1 || itemType == 2) {
			return new QuestionAnswerView(container);
		} else {
			Logger.logWarning("Unexpected itemType in createLayout: " + itemType);
			return null;
		}
	}

	@Override
	public int getItemViewType(Object properties) {
		if (properties instanceof QuestionnaireSection) {
			return 0;
		} else if (properties instanceof Question) {
			return 1;
		} else if (properties instanceof QuestionItem2) {
			return 2;
		} else {
			Logger.logWarning("Unexpected item in getItemType: " + ReflectionUtils.classOf(properties));
			// -1 marks an unknown item; createLayout returns null for such a type.
			return -1;
		}
	}
}
