package app.clinical;

/**
 * One point on a timeline row: the colour its marker is drawn in, its text, and where it falls
 * along the row as a fraction from 0 (start) to 1 (end).
 */
public final class PointEntry
{
    private final int color;
    private final String text;
    private final float fraction;

    public PointEntry(int color, String text, float fraction)
    {
        this.color = color;
        this.text = text;
        this.fraction = fraction;
    }

    public int getColor()
    {
        return color;
    }

    public String getText()
    {
        return text;
    }

    public float getFraction()
    {
        return fraction;
    }
}
