/*
 * Code groups: group two is codes 4, 5 and 6, and group one adds code 3.
 */
package app.clinical;

public final class StatusCodeChecks
{
  public static boolean isCodeGroupOne(long code)
  {
    return (code == 3L) || (isCodeGroupTwo(code));
  }
  
  public static boolean isCodeGroupTwo(long code)
  {
    return (code == 4L) || (code == 5L) || (code == 6L);
  }
}
