package px.mw.android.pat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.regex.Pattern;

/**
 * Surveys, questionnaires, the pinned survey and online consultations, filled in from
 * the home screen as a user does against the server stand-in, which keeps the answers in the
 * patient's record. Each test names one more instrumented package: a sandbox of its own gives it
 * a fresh app, as a new process would.
 */
@Config(instrumentedPackages = "px.mw.android.pat.SurveysJobTest")
public class SurveysJobTest extends AppSession.AppTest {

    /** The home screen's Surveys lists the practice's forms; a survey's ticked item reaches the record. */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.surveys")
    public void surveyFromTheSurveysListReachesTheRecord() throws Exception {
        Activity list = AppSession.press(AppSession.home(), AppSession.Match.ON_SCREEN, "Surveys");
        AppSession.shown(list, AppSession.Match.ON_SCREEN, "Asthma control questionnaire");
        assertNull("an online consultation is offered on its own", AppSession.find(list, AppSession.Match.ON_SCREEN, "Sore throat consultation"));
        Activity cover = AppSession.press(list, AppSession.Match.ON_SCREEN, "Wellbeing check");
        AppSession.shown(cover, AppSession.Match.ON_SCREEN, "This content is provided by Riverside Health Centre");
        Activity survey = AppSession.press(cover, AppSession.Match.ON_SCREEN, "Start");
        answer(survey, "I have had headaches", "Yes");
        answer(survey, "My asthma kept me awake", "No");
        AppSession.click(AppSession.shown(survey, AppSession.Match.ON_SCREEN, "Save"));

        AppSession.awaitRecord(server, PATIENT, "TemplateVersionUniqueId=\"9601\"");
        assertTrue(recorded("<CTV3 Code=\"1B1G\\.\"[^>]*TemplateVersionUniqueId=\"9601\""));
        assertFalse("an item answered No is not recorded", recorded("<CTV3 Code=\"H33\\.\\.\"[^>]*TemplateVersionUniqueId=\"9601\""));
        // The page closes once the save has run on its background thread.
        assertTrue(AppSession.waitFor(() -> survey.isFinishing()));
    }

    /**
     * The notification asking for the questionnaire launches it; a required question is
     * answered before the next, and the answers reviewed reach the record.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.questionnaire")
    public void questionnaireFromItsNotificationReachesTheRecord() throws Exception {
        Activity home = AppSession.home();
        AppSession.click(AppSession.shown(home, AppSession.Match.ON_SCREEN, "Please fill in the asthma control questionnaire before your review."));
        Activity questionnaire = AppSession.press(home, AppSession.Match.ON_SCREEN, "Tap to launch survey");
        AppSession.shown(questionnaire, AppSession.Match.ON_SCREEN, "This content is provided by Riverside Health Centre");
        next(questionnaire);
        next(questionnaire);
        // No answer, no next question.
        AppSession.shown(page(questionnaire), AppSession.Match.ON_SCREEN, "How often did your asthma wake you this week?");
        AppSession.click(AppSession.shown(page(questionnaire), AppSession.Match.ON_SCREEN, "Once or twice"));
        AppSession.find(page(questionnaire), EditText.class, null).setText("Mostly when it is cold");
        next(questionnaire);
        AppSession.shown(page(questionnaire), AppSession.Match.ON_SCREEN, "Review your answers.");
        AppSession.shown(page(questionnaire), AppSession.Match.ON_SCREEN, "Once or twice");
        AppSession.shown(page(questionnaire), AppSession.Match.ON_SCREEN, "Mostly when it is cold");
        next(questionnaire);

        AppSession.awaitRecord(server, PATIENT, "<Questionnaire ");
        assertTrue(recorded("<Questionnaire [^>]*TemplateUniqueId=\"9602\"[^>]*><Answers><AnswerRadioButton QuestionId=\"9612\">"
                + "<Answer [^>]*AnswerUniqueId=\"9614\"[^>]*/></AnswerRadioButton>"
                + "<AnswerTextual AnswerValue=\"Mostly when it is cold\" QuestionId=\"9615\"/>"));
    }

    /**
     * The pinned survey is a shortcut under its survey's name; the home screen's online
     * consultation card lists the consultations, and one filled in reaches the record.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.consultation")
    public void pinnedSurveyAndOnlineConsultation() throws Exception {
        Activity home = AppSession.home();
        Activity pinned = AppSession.press(home, AppSession.Match.ON_SCREEN, "Wellbeing check");
        AppSession.shown(pinned, AppSession.Match.ON_SCREEN, "A few questions about how you have been this week.");
        pinned.finish();
        AppSession.settle();

        Activity list = AppSession.press(home, AppSession.Match.ON_SCREEN, "Start online consultation");
        AppSession.shown(list, AppSession.Match.ON_SCREEN, "Back pain consultation");
        assertNull(AppSession.find(list, AppSession.Match.ON_SCREEN, "Wellbeing check"));
        Activity cover = AppSession.press(list, AppSession.Match.ON_SCREEN, "Sore throat consultation");
        AppSession.shown(cover, AppSession.Match.ON_SCREEN, "This Online Consultation will be submitted to Riverside Health Centre after it has been saved."
                + " It will take up to 2 working days to respond.");
        Activity consultation = AppSession.press(cover, AppSession.Match.ON_SCREEN, "Start");
        answer(consultation, "I also have a headache", "Yes");
        AppSession.find(consultation.getWindow().getDecorView(), EditText.class, null).setText("Sore for three days");
        AppSession.click(AppSession.shown(consultation, AppSession.Match.ON_SCREEN, "Save"));

        AppSession.awaitRecord(server, PATIENT, "Sore for three days");
        assertTrue(recorded("<CTV3 Code=\"1B1G\\.\"[^>]*TemplateVersionUniqueId=\"9603\""));
        assertTrue(recorded("<CTV3 Code=\"1C9\\.\\.\"[^>]*TemplateVersionUniqueId=\"9603\"[^>]*><Note [^>]*>Sore for three days</Note>"));
    }

    /** Picks the answer (Yes or No) of the survey's item. */
    private static void answer(Activity survey, String item, String choice) throws InterruptedException {
        AppSession.click(AppSession.find((View) AppSession.shown(survey, AppSession.Match.ON_SCREEN, item).getParent(), CheckBox.class, choice));
    }

    /** The page of the questionnaire in front. */
    private static View page(Activity questionnaire) {
        ViewPager2 pages = AppSession.find(questionnaire.getWindow().getDecorView(), ViewPager2.class, null);
        return ((RecyclerView) pages.getChildAt(0)).findViewHolderForAdapterPosition(pages.getCurrentItem()).itemView;
    }

    /** Presses the button of the questionnaire's page in front (Start, Next, Save). */
    private static void next(Activity questionnaire) {
        AppSession.click(page(questionnaire).findViewById(px.mw.android.aihealth.patient.chnlive.production.R.id.pxappfragment_fab));
        for (int i = 0; i < 5; i++) {
            AppSession.settle();
        }
    }

    private static boolean recorded(String pattern) {
        return Pattern.compile(pattern).matcher(server.record(PATIENT)).find();
    }
}
