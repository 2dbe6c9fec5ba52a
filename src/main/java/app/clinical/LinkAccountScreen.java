/*
 * Collects three mandatory linkage values and, on the LinkAccount action, sends them to the server
 * as a background task. The inputs bind to the three string fields through property names that
 * match the getter and setter pairs. The background result is a message string: empty means the
 * link worked, which shows a confirmation and finishes matching tasks, and anything else is shown
 * in a dialog.
 */
package app.clinical;

import java.util.ArrayList;

public class LinkAccountScreen extends Screen {

	/**
	 * Start empty rather than null and are filled by the bound inputs before submission.
	 */
	private String accountId = "";
	private String linkageKey = "";
	private String odsCode = "";

	public LinkAccountScreen() {
		super();
		setTitleFormatted("Link Account");
	}

	// Finish every open task whose notification action is 6
	private void refreshLinkedScreens() {
		ArrayList tasks = ClinicalTask.getAllTasks();
		for (int index = 0; index < tasks.size(); index++) {
			// Each element is cast to Dated before the type check, so the list must hold only
			// Dated values; entries that are not ClinicalTask are skipped.
			Dated task = (Dated) tasks.get(index);
			if ((task instanceof ClinicalTask) && ((ClinicalTask)task).getPatientNotificationAction() == 6) {
				((ClinicalTask)task).finish();
			}		
		}		
	}
	
	private void submitLinkRequest() {
		final LinkAccountRequest request = new LinkAccountRequest(accountId, linkageKey, odsCode);
		BackgroundTasks.execute(new Provider<String>() {
			@Override
			public String get() {
				// A successful send returns the request's own error message, which is empty when
				// the link worked; a failed send returns a translated generic message instead.
				boolean success = ServerResponse.isSuccessful(ApiClient.send(request));
				return success ? request.getErrorMessage() : Localizer.translateSimple("There was an error submitting the request.");
			}			
		}, new Consumer<String>() {
			@Override
			public void accept(String errorMessage) {
				// Runs with the background result; an empty message is treated as success.
				if (!StringUtils.isEmpty(errorMessage)) {
					Dialogs.showLegacyDefault(errorMessage);
				} else {
					Dialogs.showLegacyDefaultKeyed("Your account was linked successfully");
					refreshLinkedScreens();
				}
			}
		}, "Linking Account");
	}

	public String getAccountId() {
		return accountId;
	}

	
	public String getLinkageKey() {
		return linkageKey;
	}

	public String getOdsCode() {
		return odsCode;
	}

	@Override
	public boolean handleUnknownAction(String actionName) {
		// The action is consumed even when isValid fails, in which case nothing is sent; other
		// names return false so they can be handled elsewhere.
		if (actionName.equals("LinkAccount")) {
			if (isValid()) { submitLinkRequest(); }
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onRefreshResult(Object result) {}
	
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setLinkageKey(String linkageKey) {
		this.linkageKey = linkageKey;
	}

	public void setOdsCode(String odsCode) {
		this.odsCode = odsCode;
	}
	
	@Override
	public ViewItem createLayout() {
		LayoutContainer vpanel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		
		TextInputField accountIdCtl, linkageKeyCtl, nationalPracticeIdCtl;
		StyledText message = createTextWithLines(0);
		
		message.setText("If your GP has provided you with a letter or an email with linkage details, please enter these below to connect your Airmid account with your GP record.");
		
		// Each input's source property names a getter and setter pair on this screen, and all
		// three are marked mandatory.
		accountIdCtl = createToggleWithHint(false, "Account ID");
		accountIdCtl.setSourceProperty("AccountId");
		accountIdCtl.setMandatory(true);
		linkageKeyCtl = createToggleWithHint(false, "Linkage Key");
		linkageKeyCtl.setSourceProperty("LinkageKey");
		linkageKeyCtl.setMandatory(true);
		nationalPracticeIdCtl = createToggleWithHint(false, "ODS Code / National Practice ID");
		nationalPracticeIdCtl.setSourceProperty("OdsCode");
		nationalPracticeIdCtl.setMandatory(true);
		TextDisplayable ctl = createButton(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Link Account", "LinkAccount");
		
		vpanel.addChild(message);
		vpanel.addChild(accountIdCtl);
		vpanel.addChild(linkageKeyCtl);
		vpanel.addChild(nationalPracticeIdCtl);
		vpanel.addChild(ctl);
		
		return vpanel;

	}

	@Override
	public boolean getRefreshable() { return false; }

	@Override
	protected SmartList<MenuEntry> getToolbarButtonsImpl() { return null; }

	@Override
	public Object fetchRefreshData() { return null; }

}
