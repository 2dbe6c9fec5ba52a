package app.clinical;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The questionnaire as a list of answers.
 */
public class QuestionnaireScreen2 extends SearchableListScreen {

  /**
   * The mode the screen is being viewed in.
   */
  public enum Mode {
    /**
     * We're editing so we'll be saving the questionnaire after.
     */
    MODE_SAVE,

    /**
     * We're just viewing; the questionnaire has previously been saved to the patient's chart.
     */
    MODE_VIEW
  }

  /* The mode that we're showing the screen in. */
  private Mode mode = null;

  /* The questionnaire's template. */
  private Template questionnaire = null;

  /* The questionnaire's contents. */
  private SmartList<Question> questions = null;

  /* The set of answers submitted. */
  private SmartList<QuestionItem2> answers = null;

  /**
   * Constructs a new questionnaire screen.
   *
   * @param mode The mode this screen was constructed for.
   * @param questionnaire The template we're viewing.
   * @param questions The list of questions contained in the template.
   * @param answers The list of answers.
   */
  public QuestionnaireScreen2(Mode mode, Template questionnaire, SmartList<Question> questions, SmartList<QuestionItem2> answers) {
    this.mode = mode;
    this.questionnaire = questionnaire;
    this.questions = questions;
    this.answers = answers;

    this.setTitle(questionnaire.getName());
  }

  /**
   * Gathers the text of every answer. onLeave uses the set to decide which unanswered questions
   * are shown.
   */
  private ExtendedHashSet<String> collectAnswerTexts() {
    // Build up a set of the answers submitted.
    ExtendedHashSet<String> answerTexts = new ExtendedHashSet<String>();
    for (int i = 0; i < this.answers.size(); ++i) {
      QuestionItem2 answer = this.answers.get(i);
      answer.collectAnswerTexts(answerTexts);
    }
    return answerTexts;
  }

  private MultiValueMap<Question, QuestionItem2> mapAnswersByQuestion() {
    return MultiValueMap.indexBy(this.answers, new KeyExtractor<Question, QuestionItem2>() {
      @Override
      public Question keyOf(QuestionItem2 answer) {
        return answer.getQuestion();
      }
    });
  }

  /**
   * Displays the answers to a previously-completed questionnaire.
   *
   * @param submittedQuestionnaire The answers already submitted.
   */
  public static void viewAnswers(Questionnaire2 submittedQuestionnaire) {
    // Try to find the original version that the user answered.
    final String templateId = submittedQuestionnaire.getTemplateId();
    long version = submittedQuestionnaire.getVersionNumberValue();
    // The exact version answered is looked up, so question identifiers match the saved answers.
    Template template = Template.findQuestionnaire(templateId, version);

    // Do we have this questionnaire available?
    if (template == null) {
      // Nothing else to do here.
      Logger.logWarning("Don't have questionnaire [" + templateId + ", version=" + version + "] so can't display it.");
      Dialogs.showLegacyShort("You cannot view answers to this survey.");
      return;
    }

    // Set up the shell of the questionnaire for this version.
    SmartList<Question> questions = template.getContents().filterByType(Question.class);
    // Questions are indexed by identifier so each saved answer can be reattached to its question.
    HashMap<String, Question> questionMap = MultiValueMap.indexBy(questions, new KeyExtractor<String, Question>() {
      public String keyOf(Question question) {
        return question.getQuestionId();
      }
    });

    // Put the saved answers in that structure.
    SmartList<QuestionItem2> answers = submittedQuestionnaire.getAnswers();

    for (int i = 0; i < answers.size(); ++i) {
      QuestionItem2 answer = answers.get(i);
      // An answer whose id is not in this version gets a null question.
      answer.setQuestion(questionMap.get(answer.getQuestionUniqueId()));
    }

    // Show it.
    ScreenRouter.openScreen(new QuestionnaireScreen2(Mode.MODE_VIEW, template, questions, answers));
  }

  private void saveAnswers() {
    // Only MODE_SAVE can save. View mode logs and returns.
    if (this.mode != Mode.MODE_SAVE) {
      // We're not in the correct mode to save answers. Warn and get out of here.
      Logger.logWarning("Huh? Trying to save a questionnaire but we're not in MODE_SAVE.");
      return;
    }

    // Make a list of the questions NOT visible.
    final SmartList<QuestionItem2> unansweredQuestions = new SmartList<QuestionItem2>();

    for (int i = 0; i < this.answers.size(); ++i) {
      QuestionItem2 answer = this.answers.get(i);
      // Answers whose question is hidden for that answer are passed to buildEvent as unanswered.
      if (!answer.getQuestion().isVisibleFor(answer)) {
        unansweredQuestions.add(answer);
      }
    }

    // Build the clinical event corresponding to this questionnaire.
    BackgroundTasks.execute(new ValueProvider<Patient>() {
      @Override
      public Patient get() {
        Patient summary = Session.getActivePatient();
        MultiValueMap<AddableItem, SmartList<QuestionAnswer>> pendingMeasurements = new MultiValueMap<AddableItem, SmartList<QuestionAnswer>>();
        MultiValueMap<String, BigDecimal> scores = new MultiValueMap<String, BigDecimal>();

        Questionnaire2.buildEvent(summary, QuestionnaireScreen2.this.questionnaire, null, unansweredQuestions, true, Questionnaire2.MODE_UPDATE, pendingMeasurements, new SmartList<>(), scores);

        // Build the measurements map. Make sure that for each score we evaluate the total below.
        if (!QuestionnaireScreen2.this.questionnaire.isVerificationRequired()) {
          SmartList<AddableItem> measurements = pendingMeasurements.keyList();
          // Runs before addToRecord so each measurement has its score total in place.
          Questionnaire2.collectScores(QuestionnaireScreen2.this.questionnaire, scores, measurements);

          for (int i = 0; i < measurements.size(); ++i) {
            AddableItem measurement = measurements.get(i);
            measurement.addToRecord(summary, QuestionnaireScreen2.this.questionnaire);
          }
        }
        return summary;
      }
    }, new ValueConsumer<Patient>() {
      @Override
      public void accept(Patient summary) {
        // Save the patient to the server then leave.
        Session.savePatientThen(summary, true, new Runnable() {
          @Override
          public void run() {
            // Leave.
            ScreenRouter.popScreen();
          }
        });
      }
    }, "Saving questionnaire to patient");
  }

  @Override
  public void hideFabButton() {
    super.hideFabButton();

    // Hide the divider.
    this.getListView().setHasDivider(false);
  }

  @Override
  public boolean handleUnknownAction(String command) {
    // Deal with command.
    if (command.equals("Save")) {
      this.saveAnswers();
    }
    else {
      return false;
    }
    return true;
  }


  @Override
  protected ListAdapter createAdapter() {
    return new QuestionnaireListAdapter(this);
  }

  @Override
  protected ViewItem createHeader() {
    if (this.mode == Mode.MODE_SAVE) {
      return this.createTextWithLines("Review your answers.", 0);
    }
    else {
      // View mode has no header.
      return null;
    }
  }

  @Override
  public void onLeave() {
    // Collapse the questionnaire structure down to a list of sections, answers and questions.
    SmartList<Object> items = new SmartList<Object>();

    ArrayList<ProtocolNode> contents = this.questionnaire.getContents();
    MultiValueMap<Question, QuestionItem2> answersByQuestion = this.mapAnswersByQuestion();
    ExtendedHashSet<String> visibleAnswers = this.collectAnswerTexts();

    // Walks the template in order. Sections are kept, answered questions show their answer, and
    // unanswered ones show only if satisfied.
    for (int i = 0; i < contents.size(); ++i) {
      ProtocolNode node = contents.get(i);

      if (node instanceof QuestionnaireSection) {
        items.add(node);
      }
      else if (node instanceof Question) {
        Question question = (Question) node;
        QuestionItem2 answer = answersByQuestion.get(question);

        if (answer != null) {
          items.add(answer);
        }
        else {
          if (question.isSatisfied(this.questions, visibleAnswers)) {
            items.add(question);
          }
        }
      }
    }

    this.getListAdapter().setItems(items);
  }

  @Override
  public ViewItem createLayout() {
    if (this.mode == Mode.MODE_SAVE) {
      // The Save FAB appears only in save mode, matching the "Save" command in
      // handleUnknownAction.
      this.showSnackbarTx("Save", "fab_save");
    }

    return super.createLayout();
  }
}
