package app.clinical;

import java.util.HashMap;

/*
 * an abstract class providing a method for generating a HashMap from a SmartList.
 * 
 * The easiest way to do this is to create an anonymous subclass with an overridden keyOf method.   
 */
public abstract class KeyedListMapper<T, E> 
{

/*
 * returns a hash map of al to keys provided by keyOf
 */
public HashMap<T, E> toMap(SmartList<E> al)
{
  T key;
  E value;
  HashMap<T, E> items = new HashMap<T, E>();
  int size = al.size();
  for (int i = 0; i < size; i++)
  {
    value = al.get(i);
    key = keyOf(value);
    // Items with equal keys overwrite each other, so the last one in list order wins.
    items.put(key, value);
  }
  return items;
}

/*
 * returns a key for the specified item
 */
public abstract T keyOf(E p);

}
