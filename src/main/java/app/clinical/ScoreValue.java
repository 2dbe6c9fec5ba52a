package app.clinical;

/**
 * A name-providing value that exposes a float score and whether a score was recorded.
 */
public interface ScoreValue extends EntityNameProvider {
  float getScore();

  boolean isRecorded();
}
