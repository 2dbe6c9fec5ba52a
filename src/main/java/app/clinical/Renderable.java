package app.clinical;

/**
 * Marks a questionnaire response that is shown on screen. It declares no members.
 */
public interface Renderable
{
}
