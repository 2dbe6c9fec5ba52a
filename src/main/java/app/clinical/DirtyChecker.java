/*
 * Passes only tags whose Dirty attribute is true, and descends only into collections that pass the
 * same test.
 */
package app.clinical;

public class DirtyChecker extends RecordFilter
{  
  @Override
  public boolean isAllowed(XmlTag p)
  {
    return p.getBooleanAttr("Dirty");
  }

  @Override
  public boolean isRecursive(XmlTag collection)
  {
    return isAllowed(collection);
  }
}
