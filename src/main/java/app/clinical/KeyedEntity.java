package app.clinical;

/**
 * An entity with a unique id, a getLabel3 text and a score.
 */
public interface KeyedEntity {
	String getUniqueId();

	String getLabel3();

	float getScore();
}
