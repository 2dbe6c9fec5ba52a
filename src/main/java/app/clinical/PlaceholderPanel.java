package app.clinical;

/**
 * Thrown when local records are read while no database is open, or for a table with no database
 * entry.
 */
public class PlaceholderPanel extends RuntimeException
{
}
