/*
 * A Provider base class that stores a string value, which starts empty.
 */
package app.clinical;

public abstract class ValueHolder<T> implements Provider<T>
{
  private String value = "";

  public String getValue()
  {
    return this.value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }
}
