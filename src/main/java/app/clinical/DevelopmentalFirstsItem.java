package app.clinical;

public class DevelopmentalFirstsItem extends ScreenMenuItem {

  public DevelopmentalFirstsItem() {
    super(true);
    this.setName("Developmental Firsts");
  }

  @Override
  public String getIdentifier() {
    return RecordImages.getImagePath((short) 45);
  }

  /**
   * Only viewing, not recording: no one is logged in.
   */
  private boolean isViewOnly() {
    return !AppState.isLoggedIn();
  }

  /**
   * A special account is required. When not logged in, the item shows only if the background
   * patient has developmental firsts. When logged in, it always shows.
   */
  @Override
  public boolean isVisible() {
    if (!AccessRules.hasSpecialAccount()) {
      return false;
    }
    // isViewOnly is true exactly when not logged in.
    if (isViewOnly()) {
      Patient p = Session.getBackgroundPatient();
      return !SmartList.isNullOrEmpty(p.getChildDevelopmentalFirst());
    }
    return true;
  }

  @Override
  public Screen createScreen() {
    return new DevelopmentFirstsScreen();
  }

  @Override
  public int getActionType() {
    return 40;
  }
}
