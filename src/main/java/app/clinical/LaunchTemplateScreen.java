/*
 * Record action that launches the clinical template identified by templateUid. The template text
 * is looked up again on every name, enabled and perform call. The sub-action params carry the uid
 * as "TemplateUid", so applySubAction can build a new configured instance from them.
 */
package app.clinical;

/**
 * Action that launches a clinical template.
 */
public class LaunchTemplateScreen extends RecordAction {
  
  private String templateUid="";
  /**
   * Set by performActionImpl; once screen access succeeds, isActive turns false.
   */
  private boolean launched = false;
  
  private String resolveTemplateName() {
    final String templateText = Template.getTemplateTextById(this.templateUid);
    return templateText;
  }
  
  @Override
  public JsonObject getSubActionParams() {
    JsonObject result = new JsonObject();
    result.putString("TemplateUid", templateUid);
    return result;
  }
  
  @Override
  public RecordAction applySubAction(JsonObject json) {
    LaunchTemplateScreen f = new LaunchTemplateScreen();
    f.templateUid = json.getString("TemplateUid");
    return f;
  }

  @Override
  public String getName() {
    return Localizer.formatObject("Launch {0}", resolveTemplateName());
  }

  @Override
  public String getUntranslatedName() {
    return "Launch " + resolveTemplateName();
  }

  @Override
  public int getActionType() {
    return 59;
  }

  @Override
  public boolean isActive() {
    return !launched;
  }

  @Override
  public boolean isEnabled() {
    // An action whose uid resolves to blank or missing template text stays disabled.
    return !StringUtils.isBlank(resolveTemplateName());
  }

  @Override
  protected void performActionImpl() {
    launched=AppFacade.canAccessScreen(resolveTemplateName());
  }

}
