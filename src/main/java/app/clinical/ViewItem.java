package app.clinical;

/**
 * Common type of everything a screen shows: platform widgets, containers and compound widgets.
 * Each can be shown or hidden and enabled or disabled.
 */
public interface ViewItem
{
    boolean getPxEnabled();

    boolean getVisible();

    void setPxEnabled(boolean enabled);

    void setVisible(boolean visible);
}
