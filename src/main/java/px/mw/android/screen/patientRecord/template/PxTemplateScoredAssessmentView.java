/*
 * Shows a scored assessment as a list of question views built from the entity's questions, and
 * keeps a running total score in a text view. Each question view is given this object as its
 * ScoreListener; updateScore redraws the score. hasData, the total, validation and save all walk
 * the question views found as children of one LinearLayout. refreshView must run before any other
 * member because it sets the assessment field those members use.
 */
package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.HashMap;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;

import tpp.DataSource;
import tpp.EventDateTime;
import tpp.ItemList;
import tpp.TaskType;
import tpp.EnteredValue;
import tpp.TemplateScoredAssessment;
import tpp.AssessmentAnswer;
import tpp.AssessmentQuestion;
import tpp.ScoreListener;

public class PxTemplateScoredAssessmentView extends PxTemplateComponentView implements DataSource, ScoreListener
{
	/**
	 * Assigned in refreshView; getComponentDescription, getValidationErrors and displayScore all
	 * read it.
	 */
	private TemplateScoredAssessment assessment = null;
	/**
	 * Shown in place of a score until at least one question has been answered.
	 */
	public String placeholderScore;

	public PxTemplateScoredAssessmentView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		placeholderScore = "-";
	}

	@Override
	protected void refreshView()
	{
		assessment = (TemplateScoredAssessment) getEntityReadCode();

		ItemList<AssessmentQuestion> questions = assessment.getQuestions();

		// Create Questions.
		LinearLayout ll = (LinearLayout) this.findViewById(R.id.pxtemplatescoredassessmentview_linearlayout);

		PxTextView mEdit = (PxTextView) (findViewById(R.id.pxtemplatescoredassessmentview_total));
		// The heading uses the assessment title, so this line must come after assessment is
		// assigned above.
		mEdit.setText(getComponentDescription());

		for (int i = 0; i < questions.size(); i++)
		{
			AssessmentQuestion q = questions.get(i);

			// Multiple-choice questions get a checkbox view and all others get an option view.
			if (q.isMultipleChoice())
			{
				boolean multipleChoice = q.isMultipleChoice();

				if (multipleChoice)
				{
					CheckboxQuestionView cq = new CheckboxQuestionView(getContext(), this);
					cq.setQuestion(q);
					ll.addView(cq);
				}
				else
				{
					OptionQuestionView oq = new OptionQuestionView(getContext(), this);
					oq.setQuestion(q);
					ll.addView(oq);
				}
			}
			else
			{
				OptionQuestionView oq = new OptionQuestionView(getContext(), this);
				oq.setQuestion(q);
				ll.addView(oq);
			}
		}

		// display score
		displayScore();
	}

	/**
	 * Every child of the layout is cast to QuestionView, so that layout must hold nothing else.
	 */
	private ItemList<QuestionView> getQuestionViews()
	{
		ItemList<QuestionView> questionViews = new ItemList<QuestionView>();
		LinearLayout ll = (LinearLayout) this.findViewById(R.id.pxtemplatescoredassessmentview_linearlayout);
		int count = ll.getChildCount();

		for (int i = 0; i < count; i++)
		{
			QuestionView oq = (QuestionView) ll.getChildAt(i);
			questionViews.add(oq);
		}

		return questionViews;
	}

	@Override
	public boolean hasData()
	{
		boolean answer = false;
		ItemList<QuestionView> questionViews = getQuestionViews();
		
		for (int vc = 0; vc < questionViews.size(); vc++)
		{
			QuestionView qv = questionViews.get(vc);

			// The result is true as soon as any one question is answered, and later questions
			// cannot turn it back to false.
			if (answer == false)
			{
				answer = (qv.isAnswered() == false) ? false : true;
			}
		}

		return answer;
	}

	@Override
	public boolean isMandatory()
	{
		return false;
	}

	@Override
	public ItemList<String> getValidationErrors()
	{
		// The assessment checks the current total and returns the list of errors.
		return assessment.validateScore(getTotalScore());
	}

	@Override
	public void save(TaskType tt)
	{
		EventDateTime d = getDEvent();
		TemplateScoredAssessment assessmentReadCode = (TemplateScoredAssessment) getEntity();

		// Answers are keyed by question, one entry per question view, answered or not.
		HashMap<AssessmentQuestion, AssessmentAnswer> answers = new HashMap<AssessmentQuestion, AssessmentAnswer>();
		ItemList<QuestionView> qvs = getQuestionViews();

		for (int vc = 0; vc < qvs.size(); vc++)
		{
			QuestionView qv = qvs.get(vc);
			answers.put(qv.getQuestion(), qv.getAnswer());
		}

		// save
		assessmentReadCode.save(tt, d, answers);
	}

	@Override
	public String getComponentDescription()
	{
		return assessment.getTitle();
	}

	@Override
	public void updateScore()
	{
		displayScore();
	}
	
	private void displayScore()
	{
		String score = placeholderScore;

		if (hasData())
		{
			// Formatting happens only once something is answered; otherwise the placeholder stays.
			score = assessment.formatScore(getTotalScore());
		}

		PxTextView scoreText = (PxTextView) this.findViewById(R.id.pxtemplatescoredassessmentview_score);
		scoreText.setText(score);
	}
	
	private float getTotalScore()
	{
		float totalScore = 0;
		ItemList<QuestionView> qvs = getQuestionViews();
		
		for (int vc = 0; vc < qvs.size(); vc++)
		{
			QuestionView qv = qvs.get(vc);
			
			// Only answered questions add to the total: scores of 2 and 3 with one unanswered
			// question give 5.
			if (qv.isAnswered())
			{
				totalScore += qv.getScore();
			}
		}

		return totalScore;
	}

	// unused implemented abstract methods
	@Override
	protected void saveState(Bundle savedInstanceState) { }
	@Override
	protected void restoreState(Bundle savedInstanceState) { }
	@Override
	protected void loadValues(TaskType tt, HashMap<String, EnteredValue> ueds) { }
}
