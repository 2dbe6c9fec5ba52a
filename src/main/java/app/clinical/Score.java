package app.clinical;

/**
 * Score and colour for this score if supported
 */
public abstract class Score
    implements Comparable<Score>
{
    //==============================================================================================
    // STATIC MEMBERS
    //==============================================================================================
    /**
     * A special result instance which the application uses to indicate this score has
     * no value
     */
    public static final Score notTestable = new NoResult();

    /**
     * The score of a term with no result yet.
     */
    public static final Score NONE = notTestable;

    //==============================================================================================
    // MEMBERS
    //==============================================================================================
    /** Score value */
    private float value = 0;

    /** Recorded? */
    private boolean recorded = false;

    /** Display colour */
    private int colour = ManagedItem.defaultValue;

    //==============================================================================================
    // STATIC METHODS
    //==============================================================================================
    public static final String getNotTestableLabel()
    {
        // The same label is shown for scores that are not recorded.
        return Localizer.translateInContext("NT", "non testable");
    }

    //==============================================================================================
    // METHODS
    //==============================================================================================
    /**
     * @return the value formatted for display
     */
    private String formatValue()
    {
        return CachedDecimalFormat.formatFloatTrimmed(false, 5, getValue());
    }

    /**
     * Return an order of 0 for a value, 1 for not recorded, 2 for skipped and 3 for not available
     * @return a sort order for {@link #compareTo(Score)}
     */
    private int getSortOrder()
    {
        if (isNotAvailable())
        {
            return 3;
        }
        else if (isSkipped())
        {
            // A skipped score still sorts, but a warning is logged.
            Logger.logWarning("Getting sort order for skipped result: [" + this + "]");
            return 2;
        }
        else if (!isRecorded())
        {
            return 1;
        }
        return 0;
    }

    /**
     * @return
     * true if this instance has a value
     * <ul>But a false will be returned if one of these situations occured...
     *<li> {@link #isNotAvailable()} returns true
     *<li> {@link #isSkipped()} returns true
     *<li> {@link #isRecorded()} returns false
     * </ul>
     */
    private boolean hasValue()
    {
        return !isNotAvailable() && !isSkipped() && isRecorded();
    }

    //==============================================================================================
    // OVERRIDES
    //==============================================================================================
    @Override
    public int compareTo(Score other)
    {
        int myOrder = getSortOrder();
        int otherOrder = other.getSortOrder();

        // Scores are grouped by sort order first. Values are compared only when both scores are in
        // group 0, and scores in any other shared group compare equal.
        int delta = myOrder - otherOrder;

        if (delta != 0)
        {
            return delta;
        }
        else
        {
            if (myOrder == 0)
            {
                // Use value
                return Float.compare(getValue(), other.getValue());
            }
            else
            {
                return 0;
            }
        }
    }

    /**
     * Get the text value for the score, with qualification as a string, which also an empty
     * string for not-available scores
     */
    public String getDisplayText()
    {
        // The order of checks matters: not available gives an empty string before skipped or not
        // recorded are considered.
        if (isNotAvailable())
        {
            return "";
        }
        if (isSkipped())
        {
            return this.getSkippedLabel();
        }
        if (!isRecorded())
        {
            return getNotTestableLabel();
        }
        return formatValue();
    }

    /**
     * Format a string including the trend symbol!
     * @param previous score to use
     * @return a textual representation of the score incorporating this trend
     */
    public String formatWithTrend(Score previous)
    {
        if (isNotAvailable())
        {
            return "";
        }
        // previous must not be null, because getTrend dereferences it.
        TrendDirection direction = getTrend(previous);

        String symbol = direction.getSymbol();
        return StringUtils.joinWith(getDisplayText(), symbol , " ");
    }

    /**
     * @return the display colour
     */
    public int getColour()
    {
        return colour;
    }

    public float getValue()
    {
        // Logs the missing value but still returns the stored value, which may be the default 0.
        if (!hasValue())
        {
            Logger.logWarning("Calling getValue on score without value: [" + this + "]");
        }
        return value;
    }

    /**
     * Compare this value to the supplied value
     * @param earlier result to compare with
     * @return direction of change between this result and the earlier result
     */
    public TrendDirection getTrend(Score earlier)
    {
        // A skipped score on either side gives UNDEFINED with a warning.
        if (isSkipped() || earlier.isSkipped())
        {
            Logger.logWarning("Getting score trend for skipped score: [" + this + "], [" +
                              earlier+ "]");
            return TrendDirection.UNDEFINED;
        }
        // Both scores need a value for a direction to be given; otherwise the result is UNDEFINED.
        if (hasValue() && earlier.hasValue())
        {
            float delta = this.getValue() - earlier.getValue();
            if (delta < 0)
            {
                return TrendDirection.DECREASING;
            }
            else if (delta > 0)
            {
                return TrendDirection.INCREASING;
            }
            else
            {
                return TrendDirection.CONSTANT;
            }
        }
        else
        {
            return TrendDirection.UNDEFINED;
        }
    }

    /**
     * @return the recorded
     */
    public boolean isRecorded()
    {
        return this.recorded;
    }

    /**
     * Loads this result from a stored value
     *
     * @param value that was recorded
     */
    public void load(ScoreValue value)
    {
        this.value = value.getScore();
        this.recorded = !value.isRecorded();
    }

    /**
     * Parse the returned value node
     *
     * @param valueNode from the service message
     */
    public void parse(XmlTag valueNode)
    {
        this.value = valueNode.getFloat("Score");
        this.recorded = valueNode.getBooleanAttr("ScoreRecorded");
        // The colour falls back to ManagedItem.defaultValue when the reply has no Colour.
        this.colour = valueNode.getIntOr("Colour", ManagedItem.defaultValue);
    }

    /**
     * @return the skipped
     */
    public abstract boolean isSkipped();

    @Override
    public String toString()
    {
        return getDisplayText();
    }

    public Score()
    {
        super();
    }

    public Score(float value, boolean recorded, int colour)
    {
        this.value = value;
        this.recorded = recorded;
        this.colour = colour;
    }


    //==============================================================================================
    // ACCESSORS
    //==============================================================================================
    public abstract String getSkippedLabel();

    /** @return true if this score is not available */
    public boolean isNotAvailable() { return false; }
}
