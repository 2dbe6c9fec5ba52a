/*
 * Holds a value key made of an entity's unique id, a selected date and three flags. The
 * constructor sets every field and no method changes them afterwards, so a key behaves the same
 * each time it is compared or hashed.
 */
package app.clinical;

public final class ItemKey
{
  private String      uniqueId   = null;
  private TreeNode  anchorDate = DateTime.now();
  private boolean     first      = false;
  private boolean     second     = false;
  private boolean     third      = false;

  public ItemKey(UniqueEntity aPendingAutoEntry, DateSelection aDate, boolean isFirst, boolean isSecond, boolean NextOCCS)
  {
    super();
    uniqueId = aPendingAutoEntry.getUniqueId();
    anchorDate = aDate.getDate();
    first = isFirst;
    second = isSecond;
    third = NextOCCS;
  }

  public boolean isSecond()
  {
    return second;
  }

  public boolean isFirst()
  {
    return first;
  }

  public String getUniqueId()
  {
    return uniqueId;
  }

  public TreeNode getAnchorDate()
  {
    return anchorDate;
  }

  @Override
  public boolean equals(Object aOther)
  {
    if (this == aOther)
    {
      return true;
    }

    if (aOther == null)
    {
      return false;
    }

    if (ItemKey.class != aOther.getClass())
    {
      return false;
    }

    ItemKey myOther = (ItemKey) aOther;
    String myOtherUniqueId = myOther.getUniqueId();
    TreeNode otherAnchorDate = myOther.getAnchorDate();
    boolean otherFirst = myOther.isFirst();
    boolean otherSecond = myOther.isSecond();
    boolean otherNextOCCS = myOther.third;

    if (this.uniqueId.equals(myOtherUniqueId) == false) return false;
    if (this.anchorDate.equals(otherAnchorDate) == false) return false;
    if (this.first != otherFirst) return false;
    if (this.second != otherSecond) return false;
    if (this.third != otherNextOCCS) return false;
    return true;
  }

  @Override
  public int hashCode()
  {
    return PlatformUtil.hashOf(new Object[] {uniqueId, anchorDate,
        new Boolean(first), new Boolean(second)});
  }
}
