/*
 * Menu entry offering the password conflict screen, available only while the permanent offline
 * status equals 1. It shows an empty subtitle and action type -1.
 */
package app.clinical;

public class ResolvePasswordConflictScreen extends ScreenMenuItem
{
  public ResolvePasswordConflictScreen()
  {
    super(false);
    setName("Resolve password conflict");
  }

  @Override
  public boolean isAvailable()
  {
    return AppState.getPermanentOfflineStatus() == 1;
  }

  @Override
  public Screen createScreen()
  {
    return new PasswordConflictScreen();
  }

  public String getSubtitle()
  {
    return "";
  }

  @Override
  public int getActionType()
  {
    return -1;
  }
}
