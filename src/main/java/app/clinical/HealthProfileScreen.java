/*
 * Home-screen card that scores how complete the background patient's health profile is.
 * buildCriteria lists the categories that apply, and filterIncomplete keeps those the patient has
 * not yet satisfied. refreshLevel shows the level as the number of satisfied categories and
 * prompts for the first unsatisfied one, or hides the card when all are met. The prompt's Add
 * button runs the category's record action. When a code mapping exists, a "Nothing to record"
 * button appears; after confirmation it creates a default diagnosis with that code and saves the
 * patient. Between init and uninit, each completion reported by the patient update listener
 * refreshes the card.
 */
package app.clinical;

import app.clinical.LayoutContainer.Alignment;
import app.clinical.LayoutContainer.Orientation;
import java.util.ArrayList;

public class HealthProfileScreen extends AbstractCompoundWidget implements CompletionCallback {

  private RecordAction currentAction = null;
  private String category = null;
  private StyledText levelLabel = null;
  private StyledText description = null;
  private TextDisplayable addButton = null;
  private StyledText orLabel = null;
  private TextDisplayable skipButton = null;

  public HealthProfileScreen(Screen parent) {
    super(parent);
    this.initLayout();
  }

  private void confirmSkip() {
    // Captured now because setAction may replace the category field before the user confirms.
    final String currentCat = category;
    Startable work = new Startable() {

        @Override
        public void onStart() {
          // Runs only when the user confirms. It creates the diagnosis for the captured code on
          // the promoted background patient, then saves that patient.
          Patient patient = Session.promoteBackgroundPatient();
          Diagnosis.createWithDefaults(currentCat, "", patient);
          Session.savePatient(patient, true);
        }

        @Override
        public void onStop() {
        }
      };
    Dialogs.showLegacyFormattedAction(work, "",
        "Are you sure there is nothing to record for this category?",
        new SmartList<>(), "Confirm", "Cancel",
        -1L);
  }

  /**
   * Maps each criterion id to the patient's matching check. An unknown id is logged and counted as
   * not met, so it stays incomplete.
   */
  private static boolean isCriteriaMet(String option, Patient p) {
    if (option.equals("ALLERGIES_ID")) {
      return p.hasNoKnownAllergy();
    } else if (option.equals("CONDITIONS_ID")) {
      return p.hasNoConditions();
    } else if (option.equals("DOCUMENTS_ID")) {
      return p.hasNoDocuments();
    } else if (option.equals("MEDICATION_ID")) {
      return p.hasNoMedication();
    } else if (option.equals("PROCEDURE_ID")) {
      return p.hasNoProcedures();
    } else if (option.equals("VACCINATIONS_ID")) {
      return p.hasNoVaccinations();
    } else if (option.equals("SUMMARY_TEMPLATE_ID")) {
      // This criterion is only listed when a summary template exists; see buildCriteria.
      Template t = Template.getSummaryTemplate();
      return p.hasNoSummaryTemplate(t);
    } else {
      Logger.logWarning("Unexpected criteria: " + option);
      return false;
    }
  }

  /**
   * Order matters because refreshLevel prompts for the first incomplete entry, so the summary
   * survey comes first when present. Procedures and vaccinations are added only when their
   * conditions hold.
   */
  private static SmartList<String> buildCriteria() {
    SmartList<String> criteria = new SmartList<>();
    boolean hasSummary = Template.getSummaryTemplate() != null;
    criteria.addIf("SUMMARY_TEMPLATE_ID", hasSummary);
    criteria.add("ALLERGIES_ID");
    criteria.add("CONDITIONS_ID");
    criteria.add("DOCUMENTS_ID");
    criteria.add("MEDICATION_ID");
    criteria.addIf("PROCEDURE_ID", AccessRules.isNotOnline());
    criteria.addIf("VACCINATIONS_ID", TimeLabels.isNoneDelegate());
    return criteria;
  }

  private static SmartList<String> filterIncomplete(
      SmartList<String> criteria, Patient p) {
    // Keeps the criteria order. For example, from [ALLERGIES, CONDITIONS, DOCUMENTS, MEDICATION]
    // with only allergies met, the result is [CONDITIONS, DOCUMENTS, MEDICATION].
    SmartList<String> result = new SmartList<>();
    for (int i = 0; i < criteria.size(); i++) {
      String c = criteria.get(i);
      if (!isCriteriaMet(c, p)) {
        result.add(c);
      }
    }
    return result;
  }

  private void refreshLevel() {
    Patient p = Session.getBackgroundPatient();
    SmartList<String> criteria = buildCriteria();
    SmartList<String> incomplete = filterIncomplete(criteria, p);
    // When every criterion is met, the whole card is hidden.
    if(SmartList.isNullOrEmpty(incomplete)) {
      setVisible(false);
    } else {
      this.setVisible(true);
      // The level counts met criteria. For example, six criteria with two incomplete give level 4,
      // and zero met uses the separate level 0 text.
      int level = criteria.size() - incomplete.size();
      if(level > 0) {
        String msg = Localizer.formatInt(
            "Congratulations, you have reached level {0}", level);
        levelLabel.setText(msg);
      } else {
        levelLabel.setText(Localizer.translateSimple("You are currently on level 0"));
      }
      // Only the first incomplete criterion is prompted for; the others come up in turn as each
      // one is met.
      String optional = incomplete.get(0);
      showPromptFor(optional);
    }
  }

  /**
   * Each category gets its record action and its mapping key for the skip button; the summary
   * survey passes no key.
   */
  private void showPromptFor(String option) {
    if(option.equals("ALLERGIES_ID")){
      setAction(ActionRegistry.ALLERGIES, "NO_KNOWN_ALLERGY");
    } else if(option.equals("CONDITIONS_ID")){
      setAction(ActionRegistry.CONDITIONS, "NO_CONDITIONS_TO_RECORD");
    } else if(option.equals("DOCUMENTS_ID")){
      setAction(ActionRegistry.DOCUMENTS, "NO_DOCUMENTS_TO_RECORD");
    } else if(option.equals("MEDICATION_ID")){
      setAction(ActionRegistry.MEDICATION, "NOT_ON_MEDICATION");
    } else if(option.equals("PROCEDURE_ID")){
      setAction(ActionRegistry.PROCEDURES, "NO_PROCEDURES_TO_RECORD");
    } else if(option.equals("VACCINATIONS_ID")){
      setAction(ActionRegistry.VACCINATIONS, "NO_VACCINATIONS_TO_RECORD");
    } else if(option.equals("SUMMARY_TEMPLATE_ID")){
      showSurveyAction();
    } else {
      Logger.logWarning("Unexpected criteria: " + option);
    }
  }

  private void showSurveyAction() {
    RecordAction ra = new RecordAction() {

        @Override
        protected void performActionImpl() {
          Template.launchByUniqueId(Template.getSummaryTemplateId());
        }

        @Override
        public int getActionType() {
          return -1;
        }
      };
    // A null category leaves no code, so the survey prompt shows no skip option.
    ra.setName("Complete initial survey");
    setAction(ra, null);
  }

  @Override
  public boolean onButtonPressed(String command) {
    // Add needs currentAction, which setAction sets on every refresh that leaves the card visible.
    if(command.equals("Add")) {
      currentAction.performAction();
    } else if(command.equals("Not Required")) {
      confirmSkip();
    } else {
      return false;
    }
    return true;
  }

  @Override
  protected ActionContainer createLayout(Screen parent) {
    LayoutContainer l = HomeScreen.buildHeaderCard(parent, "Health Profile", "record_completeness");

    levelLabel = parent.createTextWithLines(2);
    l.addAligned(levelLabel, Alignment.CENTRED);

    String msg = "Tell us more about your health and progress to the next level.";
    description = parent.createTextWithLines(msg, 0);
    l.addAligned(description, Alignment.CENTRED);

    // The add button, the "or" label and the skip button share a tinted box, and their texts are
    // filled in by setAction.
    RowWrapper box = new RowWrapper(parent, Orientation.VERTICAL);
    box.setItemGap(Spacing.TINY);
    box.setPadding(Spacing.TINY, Spacing.TINY, Spacing.TINY, Spacing.TINY);
    box.setBackgroundColour(Colour.OFF_WHITE);

    addButton = parent.createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "");
    box.addChild(addButton);
    orLabel = parent.createBodyText();
    box.addAligned(orLabel, Alignment.CENTRED);
    skipButton = parent.createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "");
    skipButton.setMaxLineNumber(2);
    box.addChild(skipButton);
    l.addChild(box);
    return l;
  }

  @Override
  public void init() {
    super.init();
    refreshLevel();
    // Registered after the first refresh and removed again in uninit, so onCompleted refreshes
    // only in between.
    PatientUpdateListener.getInstance().addListener(this);
  }

  @Override
  public void onCompleted() {
    refreshLevel();
  }

  @Override
  public void uninit() {
    super.uninit();
    PatientUpdateListener.getInstance().removeListener(this);
  }

  public void setAction(RecordAction ra, String category) {
    this.currentAction = ra;

    // The category code comes from the mappings only when some exist. Otherwise no code is
    // held.
    this.category = null;
    if(category != null) {
      ArrayList<CodeMapping> mappings = CodeMapping.getMappings(category);
      if(!mappings.isEmpty())
        this.category = CollectionUtils.getOnlyElement(mappings).toCoding().getCode();
    }

    String addBtnTxt = ra.getName();
    addButton.setText(addBtnTxt);
    orLabel.setText(Localizer.translateSimple("or"));
    String skipBtnTxt = Localizer.translateSimple("Nothing to record");
    skipButton.setText(skipBtnTxt);

    addButton.setActionCommand("Add");
    skipButton.setActionCommand("Not Required");

    // Without a code a skip has nothing to save, so only the add button stays visible.
    boolean hideControls = (this.category == null);
    orLabel.setVisible(!hideControls);
    skipButton.setVisible(!hideControls);
  }
}
