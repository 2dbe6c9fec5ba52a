/*
 * Lists pending automatic readings as cards, each titled by its description and captioned with its
 * time, with an empty image passed. It starts empty, and when empty shows a message with the last
 * import time.
 */
package app.clinical;

class ReadingsImportScreen extends ItemListAdapter<CardPanel, PendingAutoEntry>
{
	public ReadingsImportScreen(final Screen titular)
	{
		super(titular, new SmartList<PendingAutoEntry>());
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public CardPanel createWidget(Screen screen, int viewType)
	{
		CardPanel card = new CardPanel(screen, false, false, false);
		return card;
	}

	@Override
	public void bindWidget(CardPanel row, PendingAutoEntry pair)
	{
		row.setTitleText(pair.describe());
		row.setCaptionText(pair.getDate().formatTime());
		row.setImageOrHide("");
	}

	@SuppressWarnings("nls")
	@Override
	public String getGhostText()
	{
		return Localizer.formatObject("There are no new readings available to import.\n\nLast imported: {0}", FitnessPoller.getLastUpdatedText());
	}
}
