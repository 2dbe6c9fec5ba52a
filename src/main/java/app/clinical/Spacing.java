package app.clinical;

/**
 * Gap sizes used for padding, item gaps and borders, from none to extra large. Each size is a
 * whole number of density-independent pixels; the platform converts it with getDp.
 */
public enum Spacing
{
    NONE(0), TINY(4), SMALL(8), MEDIUM_SMALL(12), MEDIUM(16), LARGE(24), EXTRA_LARGE(32);

    private int dp = 0;

    private Spacing(int dp)
    {
        this.dp = dp;
    }

    public static Spacing[] getAll()
    {
        return values();
    }

    public int getDp()
    {
        return dp;
    }

    /**
     * For example, SMALL gives "SMALL (8dp)".
     */
    public String toDpString()
    {
        return name() + " (" + dp + "dp)";
    }
}
