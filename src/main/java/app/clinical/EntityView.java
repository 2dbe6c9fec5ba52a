package app.clinical;

/**
 * Read-only view of a scored item, including its child group item.
 */
public interface EntityView
{
  String getName();
  boolean isActive();
  float getScore();
  <T extends ScoringGroupItem >T getChild();
  String getLabel();
}
