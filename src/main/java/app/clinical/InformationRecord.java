package app.clinical;

/**
 * This {@link Question} type is to display information only
 */
public class InformationRecord extends Question {
    /**
     * Returns no control, since this question type only shows information.
     */
    @Override
    public ViewItem createUnsupportedControl(Screen screen, QuestionItem2 questionItem2) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTagName() {
        return "Information";
    }
}
