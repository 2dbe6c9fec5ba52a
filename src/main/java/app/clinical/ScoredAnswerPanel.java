/*
 * Builds a vertical form for a scored assessment: each question gets a label and a switch bound to
 * the answer holder at the same index, and a summary line shows the title with the total score.
 * Every switch reports changes to this panel, which recomputes the summary and clears the error
 * text. isLocked validates the current total and, when that fails, shows the messages and returns
 * false.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Score Panel provides a panel UI for ScoredAssessment, that contains multiple questions with answers for each of them
 */
public class ScoredAnswerPanel extends AbstractCompoundWidget implements FilterChangeListener, Lockable, ErrorField
{

    private ScoredAssessment questionData    = null;

    private SmartList<AssessmentQuestionHolder> answerSelections = null;
    private StyledText                         summaryLabel = null;
    private StyledText                         errorLabel   = null;

    public ScoredAnswerPanel(Screen screen, ScoredAssessment data, SmartList<AssessmentQuestionHolder> stuff, SelectListController dropdowns)
    {

        // questionData and answerSelections are set before initLayout is called, and createLayout
        // reads both of them.
        super(screen);
        questionData = data;
        answerSelections = stuff;
        initLayout();

    }
    /**
     * Adds the score of each selected answer and skips holders with no selection; for example,
     * answers scoring 2 and 3 plus one unanswered question give 5.
     */
    private float calculateScore()
    {
        float score = 0;
        for(int i = 0; i < answerSelections.size(); i++)
        {
            Answer ans = answerSelections.get(i).getSelectedAnswer();
            if(ans!=null)
                score = score + ans.getScore();
        }
        return score;
    }

    @Override
    public void onFilterChanged(DataConnectComponent control)
    {
        updateSummary();
        errorLabel.setText("");
    }

    @Override
    public CharSequence getError()
    {
        return errorLabel.getText();
    }



    @Override
    protected ActionContainer createLayout(Screen screen)
    {
        ArrayList<Question2> questions = questionData.getQuestions();
        LayoutContainer panel = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        for ( int i = 0; i < questions.size(); i++)
        {
            Question2 question = questions.get(i);
            // answerSelections must hold at least as many holders as there are questions, because
            // they are matched by index.
            AssessmentQuestionHolder answer = answerSelections.get(i);
            String label = question.getText();
            PairList<Answer> list = question.getAnswersByText();
            boolean immutable = question.isMandatory();

            panel.addChild( screen.createHtmlWidgetWithHint( label ) );

            FormField comboBox = screen.createSwitch(false);
            comboBox.setListData(list);
            comboBox.setSourceObject(answer);
            // Binds the switch to the holder's SelectedAnswer property, which calculateScore reads
            // back through getSelectedAnswer.
            comboBox.setSourceProperty("SelectedAnswer");
            comboBox.setMandatory(immutable);
            comboBox.addDataListener(this);
            panel.addChild( comboBox );

        }

        summaryLabel = screen.createTextWithLines(0);
        panel.addChild(summaryLabel);

        errorLabel = screen.createTextWithLines(0);
        errorLabel.setStyle(StyledText.TextStyle.CAPTION_WARNING);
        panel.addChild(errorLabel);

        // Runs only after summaryLabel has been created, because updateSummary writes to it.
        updateSummary();
        return panel;
    }


    public void updateSummary()
    {
        String summaryText  = questionData.getTitle();
        float scoere = calculateScore();
        // The summary reads as the title, a colon, then the formatted score and the units joined
        // by a space.
        String overallScoreText = StringUtils.join(" ", questionData.formatScore(scoere), questionData.getUnits());

        String textToPrint = StringBuilders.concat(summaryText, ": ", overallScoreText );
        summaryLabel.setText(textToPrint);

    }

    @Override
    public void setErrorText(String text)
    {
        errorLabel.setText(text);

    }

    @Override
    public boolean isLocked()
    {
        SmartList<String> errors = questionData.validateScore(calculateScore());
        if (!SmartList.isEmpty(errors))
        {
            // When there are several messages, they are joined with a blank line between each one.
            setErrorText(SmartList.join(errors, "\r\n\r\n"));
            return false;
        }
        return true;
    }
}
