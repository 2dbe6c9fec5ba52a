package app.clinical;

import java.util.ArrayList;

/**
 * This may be a form or questionnaire
 */
public class QuestionnaireScreen
    extends Wizard
{
    //==============================================================================================
    // STATE
    //==============================================================================================
    private Template questionnaire = null;
    /**
     * The cover page is the only page added when the wizard is built. Question pages are added one
     * at a time in next().
     */
    private ContentStartPage coverPage = null;

    /**
     * A list of {@link QuestionAnswerScreen}
     */
    private SmartList<QuestionAnswerScreen> questionPages = new SmartList<>();

    /** Questions that appear on screen */
    private SmartList<Question> questions = new SmartList<>();

    public QuestionnaireScreen(Template questionnaire)
    {
        super(true);
        this.setQuestionnaire(questionnaire);

        buildPages();
    }

    //==============================================================================================
    // PRIVATE METHODS
    //==============================================================================================
    /**
     * Ask to discard any unsaved changes
     */
    private void confirmDiscard()
    {
        // Closes straight away when no question page is answered; otherwise the user confirms
        // first.
        if (!hasUnsavedAnswers())
        {
            closeScreen();
        }
        else
        {
            Startable ok = new Startable()
            {
                @Override
                public void onStart() { closeScreen(); }

                @Override
                public void onStop() {}
            };

            Dialogs.showLegacyYesNoAction(ok, "Are you sure you want to discard your answers?",
                                              null);
        }
    }

    /**
     * Only closes this screen
     */
    private void closeScreen()
    {
        // Closes only this wizard. Answers that have not been saved are dropped.
        popOrFinish();
    }

    /**
     * Creates the screen which saves the document
     * @param answerPages from which to acquire the items
     * @return finished screen so the user may save the data to the server
     */
    private Screen createSaveScreen(SmartList<QuestionAnswerScreen> answerPages)
    {
        SmartList<QuestionItem2> content = new SmartList<>();

        for (int i = 0; i < answerPages.size(); i++)
        {
            // Pages without an answer add nothing to the saved content.
            content.addNonNull(answerPages.get(i).getAnswer());
        }

        return new QuestionnaireScreen2(QuestionnaireScreen2.Mode.MODE_SAVE,
                                        this.questionnaire,
                                        this.questions,
                                        content);
    }

    /**
     * Obtain the screen immediate after the supplied object, with the correct title
     * @param current page in the sequence
     * @return the next target or end screen
     */
    private Screen nextScreenAfter(QuestionAnswerScreen current)
    {
        // Grab the question pages currently in the wizard
        SmartList<QuestionAnswerScreen> questionPages = getQuestionPages();

        // Get the answers submitted
        final ExtendedHashSet<String> answerTexts = collectAnswers(questionPages);

        // If the current page is not in the list, indexOf gives -1 and the search starts at the
        // first page.
        int currentIndex = this.questionPages.indexOf(current);

        // Return the first page satisfying the condition
        for (int i = currentIndex + 1; i < this.questionPages.size(); i++)
        {
            QuestionAnswerScreen next = this.questionPages.get(i);
            Question nextQuestion = next.getQuestion();

            // Pages without a question, which come from MissingItem entries, are always shown.
            // Other pages are shown only when their dependencies are met by the answers so far.
            if (nextQuestion == null || nextQuestion.isSatisfied(questions, answerTexts))
            {
                String remainingText = getQuestionsRemainingText(questionPages,
                                                                 answerTexts,
                                                                 next);
                next.setQuestionsRemainingText(remainingText);

                return next;
            }

        }
        // Went to the end, so return the save screen
        return createSaveScreen(questionPages);
    }

    /**
     * Fills a list of strings collecting selected answer codes
     * @return set of selected answers from the list supplied, used for
     * determining whether to display particular pages based on their dependencies
     */
    private ExtendedHashSet<String> collectAnswers(SmartList<QuestionAnswerScreen> contentPages)
    {
        ExtendedHashSet<String> answers = new ExtendedHashSet<>();

        for (int i = 0; i < contentPages.size(); i++)
        {
            QuestionAnswerScreen next = contentPages.get(i);

            QuestionItem2 answer = next.getAnswer();
            if (answer != null)
            {
                answer.collectAnswerTexts(answers);
            }
        }
        return answers;
    }

    /**
     * Get the question Ids contained in this list of pages
     * @param pages from which to obtain the answers
     * @return question Ids from tuples
     */
    private ExtendedHashSet<String> collectQuestionIds(SmartList<QuestionAnswerScreen> pages)
    {
        ExtendedHashSet<String> answers = new ExtendedHashSet<>();

        for (int i = 0; i < pages.size(); i++)
        {
            QuestionAnswerScreen next = pages.get(i);
            final Question question = next.getQuestion();

            // Pages without a question contribute no ids.
            if (question != null)
            {
                answers.addAll(question.getAnswerTexts());
            }
        }
        return answers;
    }

    /**
     * Extract {@link QuestionAnswerScreen} from the collection of {@link #getPages()}
     * @return the question answer screens ready for querying
     */
    private SmartList<QuestionAnswerScreen> getQuestionPages()
    {
        // The cover page and the save screen are excluded by type.
        return getPages().filterByType(QuestionAnswerScreen.class);
    }

    /**
     * Removes the current page
     */
    private void reloadCurrentPage()
    {
        int current = getCurrentPageIndex();

        removePage(current);
    }

    /**
     * Test whether any of the question pages contain answers that have not been saved
     * @return true if any question has been answered
     */
    private boolean hasUnsavedAnswers()
    {
        // Checks every page built from the template, including pages that were skipped or not yet
        // reached.
        for (int i = 0; i < questionPages.size(); i++)
        {
            QuestionAnswerScreen next = questionPages.get(i);
            if (next.isUnanswered()) return true;
        }
        return false;
    }

    //==============================================================================================
    // METHODS
    //==============================================================================================
    public static void launch(Template questionnaire)
    {
        // Any failure while building or starting the wizard is logged instead of being thrown to
        // the caller.
        try
        {
            QuestionnaireScreen app = new QuestionnaireScreen(questionnaire);
            app.start();
        }
        catch (Throwable th)
        {
            Logger.logError(th);
        }
    }

    /**
     * Build the pages comprising this wizard
     */
    private void buildPages()
    {
        ArrayList nodes = questionnaire.getContents();

        QuestionnaireSection section = null;

        for (int i = 0; i < nodes.size(); i++)
        {
            ProtocolNode next = (ProtocolNode) nodes.get(i);

            // The questionnaire root node itself gets no page.
            if (next instanceof Questionnaire)
            {
                continue;
            }
            else if (next instanceof QuestionnaireSection)
            {
                // Remembered so that the questions after it are shown within this section until
                // the next section appears.
                section = (QuestionnaireSection) next;
                continue;
            }

            if (next instanceof Question)
            {
                Question question = (Question) next;
                this.questionPages.add(new QuestionAnswerScreen(questionnaire, question, section));
                this.questions.add(question);
            }
            else if (next instanceof MissingItem)
            {
                // A MissingItem gets a page with no question and no section.
                this.questionPages.add(new QuestionAnswerScreen(this.questionnaire, null, null));
            }
            else
            {
                Logger.logWarning("Unexpected element within a questionnaire: [" +
                                  ReflectionUtils.classOf(next) + "] isn't a Root, Section, Question");
            }
        }
        // Add the cover page to the wizard screen
        this.coverPage = new ContentStartPage(questionnaire);
        this.addPage(this.coverPage);
    }

    /**
     * Get user friendly text indicating the number of questions remaining
     * @param questionPages excluding the cover page
     * @param answers selected so far
     * @param questionPage to count from
     * @return text describing the number of questions remaining
     */
    public String getQuestionsRemainingText(SmartList<QuestionAnswerScreen> questionPages,
                                            ExtendedHashSet<String> answers,
                                            QuestionAnswerScreen questionPage)
    {

        ExtendedHashSet<String> questionIds = collectQuestionIds(questionPages);
        
        // Start at the next page
        int index = this.questionPages.indexOf(questionPage);

        // Counts the page about to be shown. For example, that page plus two MET questions and one
        // UNRESOLVED question gives "About 4 questions remaining".
        int remaining = 1; // Includes actual question index page
        boolean estimate = false;

        for (int i = index + 1; i < this.questionPages.size(); i++)
        {
            QuestionAnswerScreen next = this.questionPages.get(i);
            Question question = next.getQuestion();

            // Pages without a question and InformationRecord pages are not counted as questions.
            if (question == null || question instanceof InformationRecord)
            {
                continue;
            }

            Question.DependencyStatus d = question.resolveStatus(questions, questionIds, answers);
            if (d == Question.DependencyStatus.MET)
            {
                remaining++;
            }
            else if (d == Question.DependencyStatus.UNRESOLVED)
            {
                // Unresolved dependencies are counted as shown, but the text becomes an estimate.
                estimate = true;
                remaining++;
            }
        }

        if (estimate)
        {
            return Localizer.formatInt("About {0} questions remaining", remaining);
        }
        else
        {
            // The singular wording is used only when the count is exact and equals 1.
            if (remaining == 1)
            {
                return Localizer.formatInt("{0} question remaining", remaining);
            }
            return Localizer.formatInt("{0} questions remaining", remaining);
        }
    }

    /**
     * Either reload this screen, or ask whether to close
     * @return false so the wizard stays open
     */
    @Override
    public boolean canRefresh()
    {
        // Refreshing on the first page offers to discard the answers. On later pages it removes
        // the current page instead. It always returns false so the wizard stays open.
        if (getCurrentPageIndex() == 0)
        {
            confirmDiscard();
        }
        else
        {
            reloadCurrentPage();
        }
        return false;
    }

    //==============================================================================================
    // ACCESSORS
    //==============================================================================================
    public Template getQuestionnaire() { return this.questionnaire; }

    //==============================================================================================
    //<editor-fold desc="MUTATORS">
    //==============================================================================================
    @Override
    public void next()
    {
        Screen current = getCurrentPage();

        // This will be the next page which may or may not exist...
        if (current instanceof ContentStartPage && this.questionPages.size() == 0)
        {
            // With no question pages the cover page leads straight to the save screen
            this.addPage(createSaveScreen(getQuestionPages()));
        }
        else if (current instanceof ContentStartPage)
        {
            QuestionAnswerScreen first = this.questionPages.first();
            SmartList<QuestionAnswerScreen> questionPages = getQuestionPages();
            String remainingText = getQuestionsRemainingText(questionPages,
                                                             collectAnswers(questionPages),
                                                             first);
            first.setQuestionsRemainingText(remainingText);

            // The next page has to be added before super.next() so there is a page to move to.
            this.addPage(first);
        }
        else if (current instanceof QuestionAnswerScreen)
        {
            // The end page will force the user to save the questionnaire
            Screen nextTarget = nextScreenAfter((QuestionAnswerScreen) current);
            this.addPage(nextTarget);
        }

        super.next();
    }

    /** @param questionnaire to set */
    public void setQuestionnaire(Template questionnaire) { this.questionnaire = questionnaire; }

    //</editor-fold>
}
