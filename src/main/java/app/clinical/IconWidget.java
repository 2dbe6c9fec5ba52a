/*
 * Declares an image view that can be sized, tinted, padded, faded and given an action, plus enums
 * naming three palette colours and four square pixel sizes.
 */
package app.clinical;

public interface IconWidget extends ViewItem, ImageTarget
{
    public enum IconColour
    {
        /**
         * Each constant wraps one palette colour, returned by getColour.
         */
        PRIMARY(Colour.SLATE_BLUE), ACCENT(Colour.PINK_RED), WHITE(Colour.WHITE);

        // Members

        private Colour colour = null;

        // Initialisation

        private IconColour(Colour c)
        {
            colour = c;
        }

        // Accessing

        public Colour getColour()
        {
            return colour;
        }
    }

    public enum IconSize
    {
        /**
         * Width and height are equal for every size, ranging from 16 to 48.
         */
        SMALL(16, 16), MEDIUM(28, 28), MEDIUM_LARGE(36, 36), LARGE(48, 48);

        // Members

        private int width = -1;
        /**
         * The -1 defaults are overwritten by the constructor for every constant.
         */
        private int height = -1;

        // Initialisation

        private IconSize(int w, int h)
        {
            width = w;
            height = h;
        }

        // Accessing

        public int getHeight()
        {
            return height;
        }

        public int getWidth()
        {
            return width;
        }
    }

    public void reset();

    public void setIconSize(int w, int h);

    @Deprecated
    public void setOnAction(String shadowMapKey, ButtonPressHandler handler);

    public void setActionCommand(String command);

    public void setAlpha(float alpha);

    public void setBackgroundColour(Colour value);

    public void setFullWidthCropHeight(int height);

    public void setHeightCentreHorizontally(int height);

    public void setImage(byte[] data);

    public void setImagePadding(Spacing value);

    public void setTint(Colour value);
}
