package app.clinical;

public interface EntityView
{
  String getName();
  boolean isActive();
  float getScore();
  <T extends EntityNode >T getChild();
  String getLabel();
}
