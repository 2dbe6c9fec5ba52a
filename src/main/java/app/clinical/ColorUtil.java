/*
 * Packs and unpacks 32-bit ARGB colour ints, with alpha in the top byte followed by red, green and
 * blue, and derives a palette of constants from them. rgb, withAlpha and blend all build their
 * results through argb, and the four channel readers share one shift-and-mask helper. Java runs
 * the field initialisers above the static block first, so the base colours are ready when the
 * block computes the translucent and role constants from them in order. contrastingText picks
 * between two of those constants using the weighted brightness test in isDark.
 */
package app.clinical;

public class ColorUtil {
    /**
     * rgb fixes alpha at 255, so these constants are opaque. GREY, for example, is 0xFF7F7F7F, and
     * each of these ints is negative because bit 31 is set.
     */
    public static final int BLACK = rgb(0, 0, 0);
    public static final int GREY = rgb(0x7f, 0x7f, 0x7f);
    public static final int WHITE = rgb(0xff, 0xff, 0xff);
    public static final int BLUE = rgb(0, 0, 0xff);
    public static final int RED = rgb(0xff, 0x3b, 0x30);
    public static final int LIGHT_GREY = rgb(0xcc, 0xcc, 0xcc);

    /**
     * These blank finals are assigned only in the static block below. Each one must be assigned
     * there exactly once, and a constant that reads another, such as TEXT reading BLACK_87, must
     * come after it.
     */
    public static final int GREEN;
    public static final int STEEL_BLUE;
    public static final int BRIGHT_BLUE;

    /**
     * These are translucent blacks. withAlpha scales BLACK's alpha of 255 and truncates, so
     * BLACK_87 gets (int)(255 × 0.87) = 221, which gives 0xDD000000.
     */
    public static final int BLACK_38;
    public static final int BLACK_87;
    public static final int BLACK_60;

    /**
     * WHITE_87 keeps white's channels with alpha 221 (0xDDFFFFFF). TRANSPARENT_WHITE has alpha 0
     * but still carries white's red, green and blue (0x00FFFFFF).
     */
    public static final int WHITE_87;
    public static final int TRANSPARENT_WHITE;

    /**
     * The colours that text, grid lines and highlights are drawn in.
     */
    public static final int TEXT;
    /**
     * These are role names that reuse the alpha constants: SECONDARY_BLACK is BLACK_60, and
     * HINT_BLACK and DISABLED_BLACK both equal BLACK_38.
     */
    public static final int SECONDARY_BLACK;
    public static final int HINT_BLACK;
    public static final int DISABLED_BLACK;
    public static final int GRID_LINE;
    public static final int ROW_BACKGROUND;
    public static final int HIGHLIGHT;

    static {
        blend(BLUE, withAlpha(WHITE, 0.87f));
        blend(RED, withAlpha(WHITE, 0.87f));
        rgb(0x84, 0x5a, 0x21);
        rgb(0xff, 0x52, 0x52);
        rgb(0xe7, 0x8e, 0x46);
        rgb(0xea, 0xc2, 0x82);
        rgb(0xe5, 0xd1, 0x1a);
        // GREEN, STEEL_BLUE and BRIGHT_BLUE are opaque rgb values. BRIGHT_BLUE must be set here
        // before HIGHLIGHT copies it further down.
        GREEN = rgb(0x67, 0xc1, 0x2d);
        rgb(0x32, 0xce, 0xc6);
        STEEL_BLUE = rgb(0x4d, 0x82, 0xb8);
        rgb(0xad, 0xad, 0xf7);
        BRIGHT_BLUE = rgb(0x00, 0x99, 0xe0);
        // The scaled alpha is 255 × 0.38 = 96.9, truncated to 96 (0x60), so BLACK_38 is
        // 0x60000000.
        BLACK_38 = withAlpha(BLACK, 0.38f);
        BLACK_87 = withAlpha(BLACK, 0.87f);
        BLACK_60 = withAlpha(BLACK, 0.60f);
        WHITE_87 = withAlpha(WHITE, 0.87f);
        // TEXT copies BLACK_87 and must follow its assignment on the line above. HIGHLIGHT
        // likewise copies BRIGHT_BLUE.
        TEXT = BLACK_87;
        SECONDARY_BLACK = BLACK_60;
        HINT_BLACK = BLACK_38;
        DISABLED_BLACK = BLACK_38;
        HIGHLIGHT = BRIGHT_BLUE;
        withAlpha(WHITE, 0.60f);
        rgb(120, 120, 120);
        rgb(0x6d, 0x6d, 0x6d);
        blend(BRIGHT_BLUE, withAlpha(WHITE, 0.08f));
        blend(BRIGHT_BLUE, withAlpha(WHITE, 0.24f));

        blend(BRIGHT_BLUE, withAlpha(WHITE, 0.16f));
        blend(BRIGHT_BLUE, withAlpha(WHITE, 0.32f));

        blend(BRIGHT_BLUE, withAlpha(WHITE, 0.60f));

        // Truncation applies here too. ROW_BACKGROUND's alpha is 255 × 0.10 = 25.5, which becomes
        // 25, and GRID_LINE's is 255 × 0.12 = 30.6, which becomes 30.
        ROW_BACKGROUND = withAlpha(BLACK, 0.10f);
        GRID_LINE = withAlpha(BLACK, 0.12f);

        withAlpha(BRIGHT_BLUE, 0.08f);
        withAlpha(BLACK, 0.24f);

        // A factor of 0 gives alpha 0, fully transparent, while the white channels are left in
        // place.
        TRANSPARENT_WHITE = withAlpha(WHITE, 0.0f);
        buildNamedColors();
    }

    /**
     * Maps lowercase colour names to opaque rgb values. Some names share one value: fuchsia and
     * magenta are both rgb(255, 0, 255), and aqua and cyan are both rgb(0, 255, 255).
     */
    private static MultiValueMap<String, Integer> buildNamedColors() {
        MultiValueMap<String, Integer> result = new MultiValueMap<String, Integer>();
        result.putIntValue("pink", rgb(255, 192, 203));
        result.putIntValue("lightpink", rgb(255, 182, 193));
        result.putIntValue("hotpink", rgb(255, 105, 180));
        result.putIntValue("deeppink", rgb(255, 20, 147));
        result.putIntValue("palevioletred", rgb(219, 112, 147));
        result.putIntValue("mediumvioletred", rgb(199, 21, 133));
        result.putIntValue("lavender", rgb(230, 230, 250));
        result.putIntValue("thistle", rgb(216, 191, 216));
        result.putIntValue("plum", rgb(221, 160, 221));
        result.putIntValue("orchid", rgb(218, 112, 214));
        result.putIntValue("violet", rgb(238, 130, 238));
        result.putIntValue("fuchsia", rgb(255, 0, 255));
        result.putIntValue("magenta", rgb(255, 0, 255));
        result.putIntValue("mediumorchid", rgb(186, 85, 211));
        result.putIntValue("darkorchid", rgb(153, 50, 204));
        result.putIntValue("darkviolet", rgb(148, 0, 211));
        result.putIntValue("blueviolet", rgb(138, 43, 226));
        result.putIntValue("darkmagenta", rgb(139, 0, 139));
        result.putIntValue("purple", rgb(128, 0, 128));
        result.putIntValue("mediumpurple", rgb(147, 112, 219));
        result.putIntValue("mediumslateblue", rgb(123, 104, 238));
        result.putIntValue("slateblue", rgb(106, 90, 205));
        result.putIntValue("darkslateblue", rgb(72, 61, 139));
        result.putIntValue("rebeccapurple", rgb(102, 51, 153));
        result.putIntValue("indigo\u00A0", rgb(75, 0, 130));
        result.putIntValue("lightsalmon", rgb(255, 160, 122));
        result.putIntValue("salmon", rgb(250, 128, 114));
        result.putIntValue("darksalmon", rgb(233, 150, 122));
        result.putIntValue("lightcoral", rgb(240, 128, 128));
        result.putIntValue("indianred\u00A0", rgb(205, 92, 92));
        result.putIntValue("crimson", rgb(220, 20, 60));
        result.putIntValue("red", rgb(255, 0, 0));
        result.putIntValue("firebrick", rgb(178, 34, 34));
        result.putIntValue("darkred", rgb(139, 0, 0));
        result.putIntValue("orange", rgb(255, 165, 0));
        result.putIntValue("darkorange", rgb(255, 140, 0));
        result.putIntValue("coral", rgb(255, 127, 80));
        result.putIntValue("tomato", rgb(255, 99, 71));
        result.putIntValue("orangered", rgb(255, 69, 0));
        result.putIntValue("gold", rgb(255, 215, 0));
        result.putIntValue("yellow", rgb(255, 255, 0));
        result.putIntValue("lightyellow", rgb(255, 255, 224));
        result.putIntValue("lemonchiffon", rgb(255, 250, 205));
        result.putIntValue("lightgoldenrodyellow", rgb(250, 250, 210));
        result.putIntValue("papayawhip", rgb(255, 239, 213));
        result.putIntValue("moccasin", rgb(255, 228, 181));
        result.putIntValue("peachpuff", rgb(255, 218, 185));
        result.putIntValue("palegoldenrod", rgb(238, 232, 170));
        result.putIntValue("khaki", rgb(240, 230, 140));
        result.putIntValue("darkkhaki", rgb(189, 183, 107));
        result.putIntValue("greenyellow", rgb(173, 255, 47));
        result.putIntValue("chartreuse", rgb(127, 255, 0));
        result.putIntValue("lawngreen", rgb(124, 252, 0));
        result.putIntValue("lime", rgb(0, 255, 0));
        result.putIntValue("limegreen", rgb(50, 205, 50));
        result.putIntValue("palegreen", rgb(152, 251, 152));
        result.putIntValue("lightgreen", rgb(144, 238, 144));
        result.putIntValue("mediumspringgreen", rgb(0, 250, 154));
        result.putIntValue("springgreen", rgb(0, 255, 127));
        result.putIntValue("mediumseagreen", rgb(60, 179, 113));
        result.putIntValue("seagreen", rgb(46, 139, 87));
        result.putIntValue("forestgreen", rgb(34, 139, 34));
        result.putIntValue("green", rgb(0, 128, 0));
        result.putIntValue("darkgreen", rgb(0, 100, 0));
        result.putIntValue("yellowgreen", rgb(154, 205, 50));
        result.putIntValue("olivedrab", rgb(107, 142, 35));
        result.putIntValue("darkolivegreen", rgb(85, 107, 47));
        result.putIntValue("mediumaquamarine", rgb(102, 205, 170));
        result.putIntValue("darkseagreen", rgb(143, 188, 143));
        result.putIntValue("lightseagreen", rgb(32, 178, 170));
        result.putIntValue("darkcyan", rgb(0, 139, 139));
        result.putIntValue("teal", rgb(0, 128, 128));
        result.putIntValue("aqua", rgb(0, 255, 255));
        result.putIntValue("cyan", rgb(0, 255, 255));
        result.putIntValue("lightcyan", rgb(224, 255, 255));
        result.putIntValue("paleturquoise", rgb(175, 238, 238));
        result.putIntValue("aquamarine", rgb(127, 255, 212));
        result.putIntValue("turquoise", rgb(64, 224, 208));
        result.putIntValue("mediumturquoise", rgb(72, 209, 204));
        result.putIntValue("darkturquoise", rgb(0, 206, 209));
        result.putIntValue("cadetblue", rgb(95, 158, 160));
        result.putIntValue("steelblue", rgb(70, 130, 180));
        result.putIntValue("lightsteelblue", rgb(176, 196, 222));
        result.putIntValue("lightblue", rgb(173, 216, 230));
        result.putIntValue("powderblue", rgb(176, 224, 230));
        result.putIntValue("lightskyblue", rgb(135, 206, 250));
        result.putIntValue("skyblue", rgb(135, 206, 235));
        result.putIntValue("cornflowerblue", rgb(100, 149, 237));
        result.putIntValue("deepskyblue", rgb(0, 191, 255));
        result.putIntValue("dodgerblue", rgb(30, 144, 255));
        result.putIntValue("royalblue", rgb(65, 105, 225));
        result.putIntValue("blue", rgb(0, 0, 255));
        result.putIntValue("mediumblue", rgb(0, 0, 205));
        result.putIntValue("darkblue", rgb(0, 0, 139));
        result.putIntValue("navy", rgb(0, 0, 128));
        result.putIntValue("midnightblue", rgb(25, 25, 112));
        result.putIntValue("cornsilk", rgb(255, 248, 220));
        result.putIntValue("blanchedalmond", rgb(255, 235, 205));
        result.putIntValue("bisque", rgb(255, 228, 196));
        result.putIntValue("navajowhite", rgb(255, 222, 173));
        result.putIntValue("wheat", rgb(245, 222, 179));
        result.putIntValue("burlywood", rgb(222, 184, 135));
        result.putIntValue("tan", rgb(210, 180, 140));
        result.putIntValue("rosybrown", rgb(188, 143, 143));
        result.putIntValue("sandybrown", rgb(244, 164, 96));
        result.putIntValue("goldenrod", rgb(218, 165, 32));
        result.putIntValue("darkgoldenrod", rgb(184, 134, 11));
        result.putIntValue("peru", rgb(205, 133, 63));
        result.putIntValue("chocolate", rgb(210, 105, 30));
        result.putIntValue("olive", rgb(128, 128, 0));
        result.putIntValue("saddlebrown", rgb(139, 69, 19));
        result.putIntValue("sienna", rgb(160, 82, 45));
        result.putIntValue("brown", rgb(165, 42, 42));
        result.putIntValue("maroon", rgb(128, 0, 0));
        result.putIntValue("white", rgb(255, 255, 255));
        result.putIntValue("snow", rgb(255, 250, 250));
        result.putIntValue("honeydew", rgb(240, 255, 240));
        result.putIntValue("mintcream", rgb(245, 255, 250));
        result.putIntValue("azure", rgb(240, 255, 255));
        result.putIntValue("aliceblue", rgb(240, 248, 255));
        result.putIntValue("ghostwhite", rgb(248, 248, 255));
        result.putIntValue("whitesmoke", rgb(245, 245, 245));
        result.putIntValue("seashell", rgb(255, 245, 238));
        result.putIntValue("beige", rgb(245, 245, 220));
        result.putIntValue("oldlace", rgb(253, 245, 230));
        result.putIntValue("floralwhite", rgb(255, 250, 240));
        result.putIntValue("ivory", rgb(255, 255, 240));
        result.putIntValue("antiquewhite", rgb(250, 235, 215));
        result.putIntValue("linen", rgb(250, 240, 230));
        result.putIntValue("lavenderblush", rgb(255, 240, 245));
        result.putIntValue("mistyrose", rgb(255, 228, 225));
        result.putIntValue("gainsboro", rgb(220, 220, 220));
        result.putIntValue("lightgray", rgb(211, 211, 211));
        result.putIntValue("silver", rgb(192, 192, 192));
        result.putIntValue("darkgray", rgb(169, 169, 169));
        result.putIntValue("dimgray", rgb(105, 105, 105));
        result.putIntValue("gray", rgb(128, 128, 128));
        result.putIntValue("lightslategray", rgb(119, 136, 153));
        result.putIntValue("slategray", rgb(112, 128, 144));
        result.putIntValue("darkslategray", rgb(47, 79, 79));
        result.putIntValue("black", rgb(0, 0, 0));
        return result;
    }

    /**
     * Scales the colour's existing alpha rather than replacing it, and truncates toward zero. An
     * opaque colour with factor 0.87 gets alpha 221, and a further 0.5 on that gives (int)110.5 =
     * 110. A factor above 1 can push the product past 255, and argb then keeps only its low 8
     * bits: 1.1 on an opaque colour gives 280, stored as 24.
     */
    public static int withAlpha(int color, float factor) {
        int r = red(color);
        int g = green(color);
        int b = blue(color);
        int a = alpha(color);
        return argb(r, g, b, (int) (a * factor));
    }

    /**
     * Reads bits 24 to 31. For an opaque colour such as 0xFF000000 the arithmetic shift gives -1,
     * and channel's mask still yields 255.
     */
    public static int alpha(int color) {
        return channel(color, 24);
    }

    public static int blue(int color) {
        return channel(color, 0);
    }

    public static int green(int color) {
        return channel(color, 8);
    }

    /**
     * Returns WHITE_87 for dark backgrounds and BLACK_87 for light ones. BRIGHT_BLUE counts as
     * dark and gets WHITE_87, while WHITE gets BLACK_87.
     */
    public static int contrastingText(int color) {
        if (isDark(color)) {
            return WHITE_87;
        } else {
            return BLACK_87;
        }
    }

    public static int red(int color) {
        return channel(color, 16);
    }

    /**
     * rgb always produces an opaque colour. Channel values outside 0 to 255 wrap through argb's
     * masks instead of being clamped.
     */
    public static int rgb(int r, int g, int b) {
        return argb(r, g, b, 255);
    }

    // Lays color2 over color1 weighted by color2's alpha; the result keeps color1's alpha.
    public static int blend(int color1, int color2) {
        // The weight runs from 0 to 1 according to color2's alpha. At alpha 255 the inverse is 0,
        // and each channel takes color2's value exactly. At alpha 0 the channels are color1's
        // unchanged. Between those ends each channel is the weighted sum truncated toward zero,
        // not rounded.
        float weight = alpha(color2) / 255.0f;
        float inverse = 1.0f - weight;
        float r1 = red(color1) * inverse;
        float g1 = green(color1) * inverse;
        float b1 = blue(color1) * inverse;

        int r = (int) (r1 + red(color2) * weight);
        int g = (int) (g1 + green(color2) * weight);
        int b = (int) (b1 + blue(color2) * weight);
        return argb(r, g, b, alpha(color1));
    }

    /**
     * Computes a luma-style sum with weights 0.299, 0.587 and 0.114 and treats anything at or
     * below 186 as dark; alpha is ignored. White sums to 255 and is light. BRIGHT_BLUE (0x00,
     * 0x99, 0xE0) gives 153 × 0.587 + 224 × 0.114 ≈ 115.3 and is dark.
     */
    public static boolean isDark(int color) {
        return ((float)red(color) * 0.299f) +
                ((float)green(color) * 0.587f) +
                ((float)blue(color) * 0.114f) <= 186.0f;
    }

    /**
     * The >> shift is arithmetic, so a colour with bit 31 set fills the high bits with ones. The &
     * 0xFF mask removes them and leaves exactly one byte in the range 0 to 255.
     */
    private static int channel(int color, int shift) {
        return (color >> shift) & 0xFF;
    }

    /**
     * @param red [0,255]
     * @param green [0,255]
     * @param blue [0,255]
     * @param alpha [0,255]
     * @return the color as an int
     */
    public static int argb(int red, int green, int blue, int alpha) {
        // Each component is masked to 8 bits before shifting, so an out-of-range input wraps (256
        // becomes 0 and -1 becomes 255) instead of spilling into the neighbouring channel. The
        // four bytes never overlap, so the order of the OR terms does not change the result.
        return ((red   & 0xFF) << 16) |
                ((alpha & 0xFF) << 24) |
                ((green & 0xFF) << 8)  |
                ((blue  & 0xFF) << 0);
    }
}
