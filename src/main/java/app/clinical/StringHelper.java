package app.clinical;

/**
 * Static helpers. canonicalize passes straight through to StringCanonicalizer.canonicalizeGlobally.
 */
public class StringHelper
{

  /**
   * Separates two paragraphs of a message.
   */
  public static final String SEPARATOR = "\n\n";

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * @param str input string
   * @return the canonical representation of the given string
   */
  public static String canonicalize( String str )
  {
    return StringCanonicalizer.canonicalizeGlobally( str );
  }

  //----------------------------------------------------------------------------------------------------------------------


}
