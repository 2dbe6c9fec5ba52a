/*
 * Builds a reference-code query. It adds one Type child per category name, in list order, and sets
 * the SubscriptionsOnly yes-flag only when new caching is enabled.
 */
package app.clinical;

import java.util.ArrayList;

public class SubscriptionQuery extends ReferenceCodeMessage
{
  // constructors
  
  public SubscriptionQuery()
  {
    super(6, true);    
  }
  
  // methods
  
  public void addExtraFields(XmlTag p)
  {
    ArrayList<String> categoryNames = PrunitChoice.getCategoryNames();
    int count = categoryNames.size();
    for (int i = 0; i < count; i++)
    {
      String s = categoryNames.get(i);
      XmlTag q = new XmlTag("Type");
      q.setValueUnflagged(s);
      p.addChildTag(q);
    }

    if (PrunitChoice.isNewCachingEnabled())
    {
      p.setYesFlag("SubscriptionsOnly", true);
    }
  }  
} // class SubscriptionQuery
