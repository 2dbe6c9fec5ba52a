package app.clinical;

/**
 * Static helpers. normalize passes straight through to StringCanonicalizer.canonicalize2.
 */
public class StringHelper
{

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * @param str input string
   * @return the canonical representation of the given string
   */
  public static String normalize( String str )
  {
    return StringCanonicalizer.canonicalize2( str );
  }

  //----------------------------------------------------------------------------------------------------------------------


}
