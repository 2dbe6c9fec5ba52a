/*
 * Organisation detail screen showing its image, contact details, intro, a consent form button, an
 * opt-in notice, sharing switches and access entitlements, followed by a list of its surveys.
 * Surveys are the available forms owned by the organisation that are not reference data. Each
 * becomes a button whose action key encodes the template type and unique id, and the key is parsed
 * back to launch the latest template. While the fab is hidden, the screen listens for entity
 * updates and rebuilds the list when an updated template belongs to the organisation, then
 * rechecks whether the section is visible.
 */
package app.clinical;

import java.util.ArrayList;

public class SurveysScreen
  extends Screen
  implements StorableListener
{
  private RowWrapper surveyList = null;
  private RowWrapper surveysSection = null;
  private Organisation organisation = null;
  private CareEpisode consentForm = null;
  
  public SurveysScreen(Organisation org, CareEpisode form)
  {
    this.organisation = org;
    this.consentForm = form;
    setTitle(org.getName());
  }
  
  private void buildSurveysSection()
  {
    LayoutContainer.Orientation vertical = LayoutContainer.Orientation.VERTICAL;
    this.surveysSection = createPanel(vertical);
    this.surveysSection.setItemGap(Spacing.NONE);
    RowWrapper heading = createPanel(vertical);
    this.surveysSection.addChild(heading);
    
    StyledText title = createBodyLabelTx("Surveys");
    title.setStyle(StyledText.TextStyle.HEADING);
    heading.addChild(title);
    
    StyledText intro = createBodyLabelTx("The following content has been published by this organisation. Click on each one to view and complete the survey.");
    intro.setMaxLines(0);
    intro.setStyle(StyledText.TextStyle.BODY);
    heading.addChild(intro);
    
    // This must run before surveyList is added below, since it is what creates the surveyList
    // panel.
    buildSurveyList();
    this.surveysSection.addChild(this.surveyList);
  }
  
  private void buildSurveyList()
  {
    LayoutContainer.Orientation vertical = LayoutContainer.Orientation.VERTICAL;
    this.surveyList = createPanel(vertical);
    this.surveyList.setItemGap(Spacing.NONE);
    
    // The list is filled at build time, so createLayout can check its child count straight
    // afterwards.
    refreshSurveyList();
  }
  
  private RowWrapper buildSurveyItem(Template template)
  {
    LayoutContainer.Orientation vertical = LayoutContainer.Orientation.VERTICAL;
    RowWrapper item = createPanel(vertical);
    item.setItemGap(Spacing.NONE);
    
    String heading = template.getName();
    
    String sourceId = surveyKey(template);
    // The key is the button's action, which handleUnknownAction routes to openSurvey by its
    // prefix.
    TextDisplayable launchButton = createButton(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, heading, sourceId);
    item.addChild(launchButton);
    
    String intro = template.getDescription();
    if (!StringUtils.isBlank(intro, true))
    {
      StyledText label = createBodyLabel(intro);
      label.setMaxLines(0);
      label.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
      item.addChild(label);
    }
    return item;
  }
  
  private String surveyKey(Template template)
  {
    int templateType = template.getType();
    // getTemplateUniqueId supplies the id used in the key.
    String uniqueId = template.getTemplateUniqueId();
    // Builds keys of the form Survey:Type=<type>;UniqueId=<id>. For example, type 3 and id abc
    // give Survey:Type=3;UniqueId=abc.
    return TextJoiner.concat(new Object[] { "Survey:Type=", Integer.valueOf(templateType), ";UniqueId=", uniqueId });
  }
  
  private Template parseSurveyKey(String key)
  {
    if (key.startsWith("Survey:Type="))
    {
      // Strips the prefix and then splits on the UniqueId marker. For example,
      // Survey:Type=3;UniqueId=abc leaves 3;UniqueId=abc, which splits into 3 and abc.
      key = key.substring("Survey:Type=".length());
      ArrayList<String> bits = StringUtils.split(key, ";UniqueId=");
      
      // The key must carry both parts as surveyKey writes them. A non-numeric type makes parseInt
      // throw NumberFormatException.
      int templateType = Integer.parseInt(bits.get(0));
      String uniqueId = bits.get(1);
      // Resolves to the latest template for that id and type. openSurvey skips launching if this
      // returns null.
      return Template.findLatest(uniqueId, templateType);
    }
    return null;
  }
  
  private SmartList<Template> getSurveysForOrg()
  {
    ArrayList<Template> all = Template.getAvailableForms(false);
    SmartList<Template> these = new SmartList();
    for (int idx = 0; idx < all.size(); idx++)
    {
      Template template = all.get(idx);
      if (isSurveyForOrg(template)) {
        these.add(template);
      }
    }
    return these;
  }
  
  private boolean isSurveyForOrg(Template template)
  {
    String orgUniqueId = this.organisation.getUniqueId();
    // The owner must equal the organisation's unique id exactly. Reference data templates are left
    // out even when the organisation owns them.
    return (template.getOwner().equals(orgUniqueId)) && (!template.isReferenceData());
  }
  
  public static void open(Organisation org, CareEpisode form)
  {
    final SurveysScreen screen = new SurveysScreen(org, form);
    ScreenRouter.openScreen(screen);
  }
  
  private void openSurvey(String key)
  {
    Template template = parseSurveyKey(key);
    if (template != null) {
      template.launch();
    }
  }
  
  private boolean hasVisibleSurveys()
  {
    Organisation mainProfile = AppState.getUserProfile();
    boolean orgVisible = mainProfile.hasPartner(this.organisation);
    // The section is visible only with at least one survey row, together with either a partner
    // link to this organisation or a consent form passed in. For example, two surveys with no
    // partner link and no consent form keep the section hidden.
    return (this.surveyList.getChildCount() > 0) && ((orgVisible) || (this.consentForm != null));
  }
  
  private void refreshSurveyList()
  {
    ArrayList<Template> templates = getSurveysForOrg();
    // The list is cleared before rebuilding so that repeated updates do not duplicate rows.
    this.surveyList.clear();
    for (int idx = 0; idx < templates.size(); idx++)
    {
      RowWrapper item = buildSurveyItem(templates.get(idx));
      this.surveyList.addChild(item);
    }
  }
  
  @Override
  public void hideFabButton()
  {
    super.hideFabButton();
    RecordService clock = RecordService.getInstance();
    // The listener is added while the fab is hidden, and showFabButton removes it with the same
    // type, so the two calls must stay paired.
    clock.addEntityListener(this, 4);
  }
  
  @Override
  public void showFabButton()
  {
    super.showFabButton();
    RecordService clock = RecordService.getInstance();
    clock.removeEntityListener(this, 4);
  }
  
  public void addCriteriaNotice(RowWrapper section)
  {
    if (!StringUtils.isEmpty(this.organisation.getOptInCriteria()))
    {
      String message = Localizer.translateSimple("This organisation has criteria you must meet to opt in.");
      section.addChild(createBodyLabel(message));
    }
  }
  
  @Override
  public boolean handleUnknownAction(String action)
  {
    if (action.equals("View Consent Form"))
    {
      // The label matches the consent button added in createLayout.
      this.organisation.downloadConsentForm();
    }
    else
    {
      // Any action that is neither the consent button nor a survey key is left unhandled.
      if (!action.startsWith("Survey:Type=")) {
        return false;
      }
      openSurvey(action);
    }
    return true;
  }
  
  @Override
  public void storablesUpdated(SmartList<? extends Storable> items)
  {
    if (SmartList.isNullOrEmpty(items)) {
      return;
    }
    boolean updatesAvailable = false;
    for (int idx = 0; idx < items.size(); idx++)
    {
      Storable item = (Storable)items.get(idx);
      // One matching template is enough to trigger a single rebuild of the whole list.
      if ((item instanceof Template) && (isSurveyForOrg((Template)item)))
      {
        updatesAvailable = true;
        break;
      }
    }
    if (updatesAvailable)
    {
      refreshSurveyList();
      boolean hasVisibleSurveys = hasVisibleSurveys();
      // Visibility is rechecked after the rebuild, since the number of rows may have changed.
      this.surveysSection.setVisible(hasVisibleSurveys);
    }
  }
  
  @Override
  public ViewItem createLayout()
  {
    String intro = this.organisation.getIntro();
    
    LayoutContainer.Orientation vertical = LayoutContainer.Orientation.VERTICAL;
    LayoutContainer mainPanel = createHorizontalPanel(vertical);
    
    IconWidget image = createImageWithWidth(200, "home_content_img");
    this.organisation.renderHomeImage(image);
    mainPanel.addChild(image);
    
    RowWrapper infoPanel = createPanel(vertical);
    infoPanel.setShadowMapKey("OrgDetails");
    mainPanel.addChild(infoPanel);
    
    infoPanel.addChild(new ContactDetailsItem(this, this.organisation, false, true));
    if (!StringUtils.isEmpty(intro)) {
      infoPanel.addChild(createTextLines(intro, 0));
    }
    // The view button is offered only when the organisation has a consent form and none was given
    // to this screen.
    if ((!StringUtils.isEmpty(this.organisation.getConsentForm())) && (this.consentForm == null))
    {
      TextDisplayable viewForm = createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "View Consent Form");
      infoPanel.addChild(viewForm);
    }
    addCriteriaNotice(infoPanel);
    
    RowWrapper switches = createPanel(vertical);
    switches.setShadowMapKey("Switches");
    mainPanel.addChild(switches);
    
    OrganisationSharingPage sharing = new OrganisationSharingPage(this, this.organisation, this.consentForm);
    switches.addChild(sharing);
    
    Patient patient = Session.getBackgroundPatient();
    OnlinePatientAccess access = patient.findOnlineAccess(this.organisation);
    // Entitlements appear only when an online access record exists and a consent form was given.
    if ((access != null) && (this.consentForm != null))
    {
      RowWrapper entitlementsPanel = createPanel(vertical);
      OnlineAccessPanel entitlements = new OnlineAccessPanel(this);
      entitlements.applyAccess(access);
      entitlementsPanel.addChild(entitlements);
      mainPanel.addChild(entitlementsPanel);
    }
    // The section is built first and its visibility is set straight after, because
    // hasVisibleSurveys reads the freshly filled surveyList.
    buildSurveysSection();
    mainPanel.addChild(this.surveysSection);
    boolean hasVisibleSurveys = hasVisibleSurveys();
    this.surveysSection.setVisible(hasVisibleSurveys);
    
    return mainPanel;
  }
  
  @Override
  public boolean mustNotifyOnUiThread()
  {
    return true;
  }
}
