package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Drives a ScoredAssessment screen through one AssessmentQuestionHolder per question, in the
 * assessment's question order. reset clears every chosen answer and refreshes the panel summary.
 * isEditable reports whether any answer is chosen, and applyTo gathers each question's answer and
 * passes them to applyScores with the event date.
 */
public class SelectListController extends ObservationWidget<ScoredAssessment>
{
  private SmartList<AssessmentQuestionHolder> selectors = new SmartList<AssessmentQuestionHolder>();

  public SelectListController(ScoredAssessment question)
  {
    super(question);

    ArrayList questions = question.getQuestions();
    for (int col = 0; col < questions.size(); col++)
    {
      Question2 q = (Question2)questions.get(col);
      // Holders are created once here, so questions added to the assessment later get no selector.
      selectors.add(new AssessmentQuestionHolder(this, q));
    }
  }

  @Override
  public void reset()
  {
    for (int i = 0; i < selectors.size(); i++)
    {
      AssessmentQuestionHolder selector = selectors.get(i);
      selector.setSelectedAnswer(null);
    }

    ViewItem mainComponent = getWidget();
    // The summary is refreshed only when the current widget is a ScoredAnswerPanel, the type
    // buildWidget creates.
    if ((mainComponent instanceof ScoredAnswerPanel))
    {
      ((ScoredAnswerPanel)mainComponent).updateSummary();
    }
  }

  @Override
  protected ViewItem buildWidget(Screen parent)
  {
    return new ScoredAnswerPanel(parent, getEntity(), this.selectors, this);
  }

  @Override
  public boolean isEditable()
  {
    for (int i = 0; i < selectors.size(); i++)
    {
      AssessmentQuestionHolder selector = selectors.get(i);
      if (selector.getSelectedAnswer() != null) {
        // One chosen answer anywhere is enough; the result is false only when every holder's
        // answer is null.
        return true;
      }
    }

    return false;
  }

  @Override
  public void applyTo(Patient target)
  {
    HashMap<Question2, Answer> answers = new MultiValueMap<>();

    for (int i = 0; i < selectors.size(); i++)
    {
      AssessmentQuestionHolder p = selectors.get(i);
      // Unanswered questions are still put into the map, with a null answer.
      answers.put(p.getQuestion(), p.getSelectedAnswer());
    }

    getEntity().applyScores(target, getDtEvent(), answers);
  }

  @Override
  protected String getValueText()
  {
    // Reaching this method is logged as an invalid call, and it returns empty text.
    Logger.logInvalidMethod();
    return "";
  }
}
