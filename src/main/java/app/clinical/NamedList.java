/*
 * Pairs a name with a list of pairs; NAME_EXTRACTOR keys a NamedList by that name.
 */
package app.clinical;

public class NamedList<X, Y>
{
  public static final KeyExtractor<String, NamedList> NAME_EXTRACTOR = new KeyExtractor<String, NamedList>()
  {
    @Override
    public String keyOf(NamedList list)
    {
      return list.getName();
    }
  };
  private String name = null;
  private SmartList<Pair<X, Y>> items = null;

  public NamedList(String name, SmartList<Pair<X, Y>> items)
  {
    this.name = name;
    // The caller's list is stored as given, so addItem changes that same list.
    this.items = items;
  }

  public void addItem(Pair<X, Y> item)
  {
    items.add(item);
  }

  public SmartList<Pair<X, Y>> getItems()
  {
    return items;
  }

  public String getName()
  {
    return name;
  }
}
