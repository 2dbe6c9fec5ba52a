package app.clinical;

/**
 * Marks a questionnaire response whose answers carry scores. It declares no members.
 */
public interface Scorable
{
}
