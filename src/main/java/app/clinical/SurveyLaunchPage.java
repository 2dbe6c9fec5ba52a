/*
 * Shows one card that launches the current survey template when pressed; setSurvey fills the
 * card's title and caption from the template. setSurvey must be called before any press, because
 * the survey field starts as null.
 */
package app.clinical;

/* Shows a card that lets the user launch a survey.
 */
public class SurveyLaunchPage extends AbstractCompoundWidget implements Marker {

    private CardPanel surveyButton = null;

    private Template survey = null;

    public SurveyLaunchPage(Screen p) {
        super(p);
        initLayout();
    }

    @Override
    public boolean onButtonPressed(String id) {
        // LAUNCH SURVEY:
        if (id.equals("Launch Survey")) {
            // The card was given this widget and the "Launch Survey" id in createLayout, so its
            // presses arrive here.
            survey.launch();
            return true;
        }
        return false;
    }

    @Override
    protected ActionContainer createLayout(Screen p) {
        RowWrapper panel = p.createPanel(LayoutContainer.Orientation.VERTICAL);
        panel.setItemGap(Spacing.NONE);

        surveyButton = new CardPanel(p, false, true, false);
        surveyButton.setActionAndLabel(this, "Launch Survey");
        panel.addChild(surveyButton);

        return panel;
    }

    /**
     * Writes into the card built during construction, so it works only after initLayout has
     * created surveyButton.
     */
    public void setSurvey(Template t) {
        survey = t;
        String title = t.getName();
        String caption = t.getDescription();

        surveyButton.setTitleText(title);
        surveyButton.setCaptionText(caption);
    }
}
