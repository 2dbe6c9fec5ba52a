package app.clinical;

/**
 * An entity with a unique id, the id of the scoring group item it scores (getScoredItemId) and
 * a score.
 */
public interface KeyedEntity {
	String getUniqueId();

	String getScoredItemId();

	float getScore();
}
