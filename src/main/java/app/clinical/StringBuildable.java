/*
 * Implemented by types that can write their text into a StringBuilder.
 */
package app.clinical;

public interface StringBuildable
{ 
  public StringBuilder toStringBuilder();
}
