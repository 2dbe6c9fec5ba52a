/*
 * Record action that opens the survey template named by a stored uid. Its parameters go out as a
 * "TemplateUid" JSON field from getSubActionParams and come back through applySubAction, which
 * builds a new configured instance rather than changing this one. Name, launch and download state
 * all look up the latest template for the uid each time, so they follow whatever template has been
 * downloaded by then.
 */
package app.clinical;

public final class PinnedSurvey extends RecordAction {
	private String templateUid;

	public PinnedSurvey() {
		super();
		this.templateUid = "";
		setName("Pinned Survey");
	}

	private Template findSurvey(String uid) {
		return Template.findLatest(uid, Template.TYPE_TEMPLATE);
	}

	@Override
	public JsonObject getSubActionParams() {
		JsonObject jo = new JsonObject();
		jo.putString("TemplateUid", this.templateUid);
		return jo;
	}

	@Override
	public RecordAction applySubAction(JsonObject jo) {
		String uid = jo.getStringOrEmpty("TemplateUid");
		if (StringUtils.isBlank(uid, false)) {
			Logger.log("No template uid: " + jo.toString());
			return null;
		}
		PinnedSurvey survey = new PinnedSurvey();
		survey.setTemplateUid(uid);
		return survey;
	}

	@Override
	public String getName() {
		String name = Localizer.translate("Pinned Survey");
		Template survey = findSurvey(this.templateUid);
		if (survey != null) {
			name = survey.getName();
		}
		return name;
	}

	@Override
	protected void performActionImpl() {
		Template survey = findSurvey(this.templateUid);
		if (survey != null) {
			Template.launchByUniqueId(this.templateUid);
		} else {
			Dialogs.showLegacyLocalizedKeyed("This survey hasn't downloaded yet. Please try again later");
		}
	}

	@Override
	public boolean isAvailable() {
		return !StringUtils.isBlank(this.templateUid, false);
	}

	public boolean isDownloaded() {
		Template survey = findSurvey(this.templateUid);
		return survey != null;
	}

	public void setTemplateUid(String uid) {
		this.templateUid = uid;
	}

	@Override
	public String getIdentifier() {
		return "pat_pinned_survey";
	}

	@Override
	public int getActionType() {
		return 45;
	}
}
