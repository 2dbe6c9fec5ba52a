/*
 * Coder-mode menu action that lists test and debug screens as sub-actions. The list is fixed
 * except for an inline PacTestScreen entry, whose menu order comes from the clock's seconds value.
 */
package app.clinical;

public class TestScreen extends ScreenAction {

  /**
   * Seconds field of the time at class initialisation; getOrder below uses only its remainder
   * modulo 3.
   */
  private static final int PAC_ORDER_SECONDS = DateTime.now().getSeconds();
  
  public TestScreen() {
    setName("Test Screen");
  }

  @Override
  protected SmartList<RecordAction> getSubActionList() {
    SmartList<RecordAction> actions=new SmartList<>();
    actions.add(ScreenMenuItem.forScreenClass(CoderTestScreen.class, true));
    actions.add(ScreenMenuItem.forScreenClass(DebugScreen.class, true));
    actions.add(ScreenMenuItem.forScreenClass(WidgetTesterScreen.class, true));
    // This anonymous item builds PacTestScreen directly, unlike the entries made from a screen
    // class, and reports action type -1.
    actions.add(new ScreenMenuItem(false) {

      @Override
      public Screen createScreen() {
        return new PacTestScreen();
      }

      @Override
      public int getOrder() {
        // Priority follows the second read once at class load: remainder 0 gives -1, 1 gives 5, 2 gives 20, so
        // second 7 gives 5 and order stays the same between calls.
        switch (PAC_ORDER_SECONDS%3) {
          case 0: return -1;
          case 1: return 5;
        }
        return 20;
      }

      @Override
      public int getActionType() {
        return -1;
      }
    });
    actions.add(ScreenMenuItem.forScreenClass(TestScreen2.class,true));
    // Unlike the surrounding forScreenClass entries, RunSqlScreen is added with false as the
    // second argument.
    actions.add(ScreenMenuItem.forScreenClass(RunSqlScreen.class,false));
    actions.add(ScreenMenuItem.forScreenClass(DmpTestScreen.class, true));
    actions.add(ScreenMenuItem.forScreenClass(WeChatTestScreen.class, true));
    actions.add(ScreenMenuItem.forScreenClass(FeaturesTestScreen.class, true));
    return actions;
  }

  @Override
  public int getActionType() {
    return 19;
  }

  @Override
  public String getIdentifier() {
    return "patientrecord_settings";
  }

  @Override
  public boolean isEnabled() {
    // Enabled only in coder mode.
    return AppState.isCoderMode();
  }

}
