package app.clinical;

/**
 * Card container whose borders, background, content and corner radius are set through this
 * interface.
 */
public interface RoundedCardView extends ActionContainer {
    void reset();

    void clear();

    /**
     * Sets the borders of this card view.
     */
    void setBorders(Spacing top, Spacing right, Spacing bottom, Spacing left);

    /**
     * Sets the background colour.
     */
    void setBackgroundColour(Colour colour);

    /**
     * Sets a new main content.
     */
    void setContent(ViewItem content);

    /**
     * Sets the corner radius.
     */
    void setCornerRadius(int radius);
}
