package app.clinical;

/**
 * Types that give the unique id of a template through getTemplateUniqueId.
 */
public interface Labelled {
  String getTemplateUniqueId();
}
