/*
 * A record action named Help that opens help content chosen by the server environment.
 */
package app.clinical;

public class HelpPage extends RecordAction {

	public HelpPage() {
		this.setName("Help");
	}

	@Override
	public String getIdentifier() {
		return "help";
	}

	@Override
	public int getActionType() {
		return 34;
	}

	@Override
	protected void performActionImpl() {
		openHelp();
	}

	public static void openHelp() {

		// The UK environment opens a fixed support page instead of the language-based help.
		if(AppState.isUkEnvironment()){
			AppFacade.canAccessScreen("https://support.example/faqs");
		} else {
			boolean isDevelopmentServer = AppState.isDevEnvironment();

			// Language starts as English. Only a China environment that is neither a development
			// nor a global one switches it; any other such environment logs a message and keeps
			// English.
			String language = "en";
			if (!isDevelopmentServer && !AppState.isGlobalEnvironment()) {
				if (AppState.isChinaEnvironment()) {
					language = "zh-cn";
				} else {
					AppLogger.reportMessage("No help files set up for server environment " + AppState.getEnvironmentName() + ". Using english help files instead.");
				}
			}
			
			AppFacade.canAccessScreen(AppFacade.getController().getMimeType(language), null, false);
		}
	}
}
