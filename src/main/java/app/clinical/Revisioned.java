package app.clinical;

/**
 * Anything that names its entity type; the number is the type's table id.
 */
public interface Revisioned
{
    int getRevision();
}
