/*
 * Flagged entity titled "Language" and stored under the tag RecordLanguage; it adds no fields of
 * its own and is not required.
 */
package app.clinical;

public class RecordLanguage extends FlaggedEntity {
  
  @Override
  public void readSubclassFields(final XmlTag root) {
  }
  
  @Override
  public void writeSubclassFields(final XmlTag root) {
  }
  
  @Override
  public String getTitle() {
    return "Language";
  }
  
  @Override
  public String getTagName() {
    return "RecordLanguage";
  }
  
  @Override
  public boolean isRequired() {
    return false;
  }
}
