package app.clinical;

/**
 * Styled text component.
 */
public interface StyledText extends ViewItem, ItemActionListener {
    /**
     * All the text styles supported by the view.
     */
    enum TextStyle {
        /**
         * Each style pairs a size category with a colour. Names need not match the category; e.g.
         * BODY_LARGE uses HEADING size and BODY_MEDIUM uses TITLE size.
         */
        HEADING(TextCategory.HEADING, Colour.SLATE_BLUE),

        TITLE(TextCategory.TITLE, Colour.SLATE_BLUE),

        TITLE_SMALL(TextCategory.BODY, Colour.SLATE_BLUE),

        BODY(TextCategory.BODY, Colour.BLACK),

        BODY_MEDIUM(TextCategory.TITLE, Colour.BLACK),

        BODY_LARGE(TextCategory.HEADING, Colour.BLACK),

        BODY_SMALL(TextCategory.CAPTION, Colour.BLACK),

        BODY_INVERTED(TextCategory.BODY, Colour.WHITE),

        BODY_GREY(TextCategory.BODY, Colour.MID_GREY),

        CAPTION_SUMMARY(TextCategory.CAPTION, Colour.MID_GREY),

        CAPTION_SUMMARY_INVERTED(TextCategory.CAPTION, Colour.SILVER),

        WARNING(TextCategory.BODY, Colour.ALERT_RED),

        WARNING_MEDIUM(TextCategory.TITLE, Colour.ALERT_RED),

        CAPTION_WARNING(TextCategory.CAPTION, Colour.ALERT_RED),

        SUMMARY_MEDIUM(TextCategory.TITLE, Colour.MID_GREY);


        private TextCategory category = null;
        private int lineCount = -1;

        /**
         * Constructor.
         */
        TextStyle(TextCategory category, Colour colour) {
            this.category = category;
            // The colour's integer value is stored in lineCount, so getLineCount returns that
            // colour value, not a number of lines.
            this.lineCount = colour.getValue();
        }

        /**
         * Gets the value of the colour of this style.
         */
        public int getLineCount() {
            return lineCount;
        }

        /**
         * Gets the category.
         */
        public TextCategory getCategory() {
            return category;
        }
    }

    /**
     * The text sizes used by the styles.
     */
    enum TextCategory {
        CAPTION,

        BODY,

        TITLE,

        HEADING
    }

    /**
     * Sets the bold value for the text.
     *
     * @param bold true iff the text should be displayed in bold.
     */
    void setBold(boolean bold);

    /**
     * Sets the desired maximum number of lines of text.
     */
    void setMaxLines(int textMaxLines);

    /**
     * Sets whether autosize should be used.
     */
    void setAutosizeText(boolean autosize);

    /**
     * Sets the style with which the text is displayed.
     *
     * @param textStyle the desired style.
     */
    void setStyle(TextStyle textStyle);

    /**
     * Sets the text that should be displayed.
     *
     * @param text the desired text.
     */
    void setText(CharSequence text);

    /**
     * Hides or shows the component based on whether or not meaningful text is specified to be shown.
     *
     * @param text the text to show, possibly empty.
     */
    void setTextOrHide(CharSequence text);

    /**
     * The currently set text.
     */
    CharSequence getText();

    /**
     * Gets the desired line count value.
     */
    int getDesiredLineCount();
}
