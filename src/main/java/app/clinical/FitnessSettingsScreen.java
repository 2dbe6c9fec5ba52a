/*
 * Builds a settings page with sections for authentication, lockout, fitness import, notifications,
 * data usage, medication reminders, support and about, and handles the actions raised by its rows.
 * Tappable lines raise their caption as the action string, which handleUnknownAction matches.
 * Destructive actions go through a yes/no dialog whose Startable does its work in onStart. The
 * getter and setter pairs carry names that match the toggle keys given in addFitnessSection.
 * updateContent writes to the label created by addFitnessSection, so buildContent must run before
 * it.
 */
package app.clinical;

public class FitnessSettingsScreen extends SettingsPage {
	/**
	 * Created in addFitnessSection; it stays null until buildContent has run.
	 */
	private StyledText lastImportLabel = null;

	private void confirmDeleteReminders() {
		// Only onStart does work; onStop is left empty.
		Startable action = new Startable() {
			@Override
			public void onStart() {
				ReminderManager.getInstance().cancelAll();
			}

			@Override
			public void onStop() {
			}
		};
		StringBuffer sb = new StringBuffer();
		sb.append("This will permanently remove all Medication Reminders and the associated calendar. ");
		sb.append("Are you sure you want to continue?");
		// The message has no placeholders, so an empty argument list is passed.
		Dialogs.showLegacyYesNoAction(action, sb.toString(), new SmartList<String>());
	}

	private void confirmResetImportDate() {
		Startable action = new Startable() {
			@Override
			public void onStart() {
				Preference2 milestone = AppState.findItemByType(23L);
				// Deleting the stored item of type 23, if one exists, is what resets the date;
				// when none is stored, nothing changes.
				if (milestone != null) {
					AppState.removeItem(milestone);
				}
			};

			@Override
			public void onStop() {
			}
		};
		StringBuffer text = new StringBuffer();
		text.append("Resetting the import date means that all data will be imported from ");
		// The {0} placeholder is filled from the single argument passed at 152, the fitness
		// service name.
		text.append("{0}");
		text.append(", not just recent items. Are you sure that you want to reset the date?");
		Dialogs.showLegacyYesNoAction(action, text.toString(), SmartList.singleton(FitnessPoller.getInstance().getServiceName()));
	}

    @Override
    protected void updateContent() {
        // The label shows whatever text FitnessPoller reports for the last update.
        lastImportLabel.setText(Localizer.formatObject("Last import date: {0}", FitnessPoller.getLastUpdatedText()));
    }

	protected void addAboutSection(LayoutContainer parent) {
        addSectionHeader(parent, "About");
        addEmphasisLine(parent, "View Terms of Use");
        addEmphasisLine(parent, "View Privacy Policy");
    }

	protected void addFitnessSection(LayoutContainer parent) {
		String serviceName = FitnessPoller.getInstance().getServiceName();
        addTitle(parent, serviceName);
        addToggle(parent, Localizer.formatObject("Import from {0} automatically", serviceName), "FitnessAutoImportEnabled");
		lastImportLabel = addSummaryText(parent, "Last import date");
		addEmphasisLine(parent, "Reset last import date");
		addToggleRow(parent, "Show fitness data in the Medical Record", "ShowFitnessData");
		String paragraph = "You can choose to hide imported fitness data from the Medical Record. You can also change this setting from the menu in the Medical Record. Fitness data will always be included in the Progress graphs.";
		addSummaryText(parent, paragraph);
	}

	protected void addRemindersSection(LayoutContainer parent) {
		// The whole section, including its header, is added only when TimeLabels.isNotCurrent()
		// returns true.
		if(!TimeLabels.isNotCurrent()){return;}
        addSectionHeader(parent, "Reminders");
        addEmphasisLine(parent, "Delete medication reminders");
	}

	protected void addSupportSection(LayoutContainer parent) {
        addSectionHeader(parent, "Support");
        addEmphasisLine(parent, "Help & FAQs");
    }

	public boolean getFitnessAutoImportEnabled() {
		// Reads item 24's flag, with false as the default passed in.
		return AppState.getItemFlag(24L, false);
	}

	public boolean getShowFitnessData() {
		return FitnessDataSettings.isShowFitnessDataFromJournal();
	}

	@Override
	public boolean handleUnknownAction(String action) {
		if (action.equals("Reset last import date")) {
			confirmResetImportDate();
		} else if (action.equals("Delete medication reminders")) {
			confirmDeleteReminders();
		} else if (action.equals("View Terms of Use")) {
			// Both links pass a URL to AppFacade.canAccessScreen, and its return value is not
			// used.
			AppFacade.canAccessScreen(SignUpUtil.getAiHealthTermsUrl());
		} else if (action.equals("View Privacy Policy")) {
			AppFacade.canAccessScreen(SignUpUtil.getAiHealthPrivacyPolicyUrl());
		} else if (action.equals("Help & FAQs")) {
			HelpPage.openHelp();
		} else {
			return super.handleUnknownAction(action);
		}
		return true;
	}

	public void setFitnessAutoImportEnabled(boolean setting) {
		// Returns early when the value is unchanged, so repeating a setting neither saves nor
		// schedules a poll.
		if (setting == getFitnessAutoImportEnabled()) {
			return;
		}
		// Writes item 24, the same item the getter reads, creating it if missing, saves it, and
		// then asks the poller to schedule a poll.
		Preference2 pref = AppState.findOrCreateItem(24L);
		pref.setBoolean(setting);
		AppState.saveItem(pref);
		FitnessPoller.getInstance().schedulePoll();
	}

	public void setShowFitnessData(boolean setting) {
		if (setting == getShowFitnessData()) {
			return;
		}
		FitnessDataSettings.setShowFitnessDataFromJournal(setting);
	}

	@Override
	public void buildContent(LayoutContainer mainPanel) {
        // The order of these calls sets the order of the sections on the page.
        addAuthenticationSection(mainPanel);
        addLockoutSection(mainPanel);
        addFitnessSection(mainPanel);
        addNotificationsSection(mainPanel);
        addDataUsageSection(mainPanel);
        addRemindersSection(mainPanel);
        addSupportSection(mainPanel);
        addAboutSection(mainPanel);
	}

}
