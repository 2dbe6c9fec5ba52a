package app.clinical;

public class ResolvePasswordConflictScreen extends ScreenMenuItem
{
  public ResolvePasswordConflictScreen()
  {
    super(false);
    setTitle("Resolve password conflict");
  }

  @Override
  public boolean isAvailable()
  {
    // This item is listed only while the permanent offline status is 1.
    return AppState.getPermanentOfflineStatus() == 1;
  }

  @Override
  public Screen createScreen()
  {
    return new PasswordConflictScreen();
  }

  @Override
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
