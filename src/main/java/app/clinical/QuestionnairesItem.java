/*
 * Developer-only action that lists questionnaire templates by name and launches the one the user
 * picks. performActionImpl drops reference-data templates, maps the rest to name pairs and passes
 * a callback to the controller's list picker.
 */
package app.clinical;

public final class QuestionnairesItem extends RecordAction {

  public QuestionnairesItem() {
    setName("Test Questionnaires");
  }



  @Override
  protected void performActionImpl() {
    SmartList<Template> items = Template.getQuestionnaires();
    // Keeps only templates whose isReferenceData key equals Boolean.FALSE.
    SmartList<Template> items2 = SmartList.filterEquals(items, Boolean.FALSE, new Mapper<Boolean, Template>() {
      @Override
      public Boolean keyOf(Template value) {
        return value.isReferenceData();
      }
    });
    PairList pl = PairList.fromMapped(items2, new Mapper<String, Template>() {
      @Override
      public String keyOf(Template item) {
        return item.getName();
      }
    });
    // The chosen template reaches this callback, which opens its questionnaire screen.
    AppFacade.getController().pickFromList("Questionnaires", pl, new Consumer<Template>() {
      @Override
      public void accept(Template item) {
        QuestionnaireScreen.launch(item);
      }
    });
  }



  @Override
  public boolean isVisible() {
    return AppState.isDevEnvironment();
  }


  @Override
  public String getIconName() {
    return "patientrecord_settings";
  }


  @Override
  public int getActionType() {
    return -1;
  }

}
