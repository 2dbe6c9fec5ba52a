/*
 * Holds a shared grey colour string built from RGB values 200, 200, 200.
 */
package app.clinical;

public abstract class ColourConstants
  implements ItemDetail
{
  public static final String greyColour = StringUtils.toColourString(200, 200, 200);
  
  static
  {
    StringUtils.toColourString(200, 10, 10);
  }
}
