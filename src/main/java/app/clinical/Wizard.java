/*
 * Screen that runs a sequence of page screens inside a tabless container with swiping turned off.
 * addPage attaches a page to the wizard, and also to the container once the layout exists;
 * createLayout adds every page collected before it. The screens list and the container must hold
 * the same pages in the same order, since indexes are shared. next moves forward, or after the
 * last page runs onCompletion and closes if closeOnFinish is set. handleBack steps back a page
 * when allowed, otherwise runs onCancelled, and returns true only when neither applies.
 */
package app.clinical;

public class Wizard extends Screen {

  private SmartList<Screen> screens = new SmartList<>();
  private Runnable onCompletion = null;
  private Runnable onCancelled = null;
  private boolean closeOnFinish = true;
  private boolean backGoesToPrevious = false;
  private boolean removeOnBack = false;

  private ScreenContainer flow = null;

  public Wizard(boolean closeOnFinish) {
    setTitleFormatted("Wizard");

    this.closeOnFinish = closeOnFinish;
  }

  private void addPageToFlow(Screen s) {
    flow.addScreen(s, "");
  }

  private void showPage(int pageIndex) {
    String title = flow.getScreen(pageIndex).getTitle();
    flow.setCurrentScreenIndex(pageIndex);
    this.getPlatformImpl().setTitle(title);
    this.updateMenu();
  }

  /**
   * Builds a wizard that closes on finish and saves the patient when finished. It drops each page
   * the user steps back from, then starts with the intro page.
   */
  public static void launch(String patestId, Screen introPage, boolean
      backGoesToPrevious) {
    Wizard wizard = new Wizard(true);
    wizard.setPatientId(patestId);
    wizard.setSavePatientWhenFinished(true);
    wizard.setBackButtonGoesToPreviousPage(backGoesToPrevious);
    wizard.setRemoveScreensOnBackPressed(true);
    wizard.addPage(introPage);
    wizard.start();
  }

  @Override
  public boolean canRefresh() {
    int pageIndex = flow.getCurrentScreenIndex();
    Screen page = flow.getScreen(pageIndex);

    // A page that refuses refresh blocks it. Otherwise the back handling decides, so this call can
    // also show the previous page or run onCancelled.
    if(!page.canRefresh()) {
      return false;
    }

    return handleBack();
  }

  public boolean getBackButtonGoesToPreviousPage() {
    return backGoesToPrevious;
  }

  public Screen getCurrentPage() {
    int i = this.getCurrentPageIndex();
    // Indexes the screens list with the container's index, which relies on both holding the same
    // pages in the same order.
    return screens.get(i);
  }

  public int getCurrentPageIndex() {
    return flow.getCurrentScreenIndex();
  }

  public SmartList<Screen> getPages() {
    // Returns a new list object rather than the internal one.
    return new SmartList<>(screens);
  }

  public <T extends Screen> T addPage(T s) {
    s.setParentScreen(this);
    screens.add(s);
    // A page with a non-blank patient id sets the wizard's patient, so the last such page added
    // wins.
    String patientId = s.getPatientId();
    if(!StringUtils.isBlank(patientId)) {
      setPatientId(patientId);
    }
    s.setScreenLaunched(true);
    // The container is null before createLayout, which then adds the pages collected so far.
    if (flow != null) {
      addPageToFlow(s);
    }
    return s;
  }

  public void appendPage(Screen s) {
    if (s == null) {
      return;
    }
    this.addPage(s);
  }

  public boolean handleBack() {
    int pageIndex = flow.getCurrentScreenIndex();
    // For example, on page 2 with back-to-previous on, page 1 is shown, and with removeOnBack page
    // 2 is also removed. Returning false means the back was handled and the wizard stays open.
    if(backGoesToPrevious && pageIndex > 0) {
      showPage(pageIndex - 1);
      if(removeOnBack) removePage(pageIndex);
      return false;
    } else if(onCancelled != null) {
      onCancelled.run();
      return false;
    } else {
      return true;
    }
  }

  public void start() {
    // The wizard takes the first page's title before opening. With no pages it either completes at
    // once or only logs.
    if(!SmartList.isNullOrEmpty(screens)) {
      setTitle(screens.get(0).getTitle());
      ScreenRouter.openScreen(this);
    } else if (onCompletion != null) {
      onCompletion.run();
    } else {
      Logger.logWarning("Trying to launch a screenflow wizard with no pages to " +
          "show and no onCompletion runnable");
    }
  }

  public void next() {
    int newIndex = flow.getCurrentScreenIndex() + 1;
    // For example, with three pages on index 2, newIndex 3 is not below 3, so the wizard
    // completes.
    if(newIndex < flow.getScreenCount()) {
      showPage(newIndex);
    } else {
      if(onCompletion != null) {
        onCompletion.run();
      }
      // If closeOnFinish is false, the wizard stays open on its last page after onCompletion runs.
      if(this.closeOnFinish){
        this.popOrFinish();
      }
    }
  }

  public void setBackButtonGoesToPreviousPage(boolean backGoesToPrevious) {
    this.backGoesToPrevious = backGoesToPrevious;
  }

  public void setOnCompletionRunnable(Runnable onCompletion) {
    this.onCompletion = onCompletion;
  }

  public void setOnScreenCancelled(Runnable r) {
    onCancelled = r;
  }

  public void setRemoveScreensOnBackPressed(boolean removeOnBack) {
    this.removeOnBack = removeOnBack;
  }

  /**
   * Only valid after createLayout, because flow is null before it.
   */
  public void setScreenChangeListener(Refreshable refreshable) {
    flow.setScreenChangeListener(refreshable);
  }

  public void back() {
    // A true result means nothing handled the back, so the wizard finishes.
    if(handleBack())
      finishScreen(true);
  }

  public void removePage(int pageIndex) {
    // Removes the page at the same index from the container and then the list, detaches it, then
    // re-shows whatever index the container now reports to refresh the title and menu.
    flow.removeScreen(pageIndex);
    Screen s = screens.remove(pageIndex);
    s.setParentScreen(null);
    s.setIsCurrentTab(false);
    showPage(getCurrentPageIndex());
  }

  public void reset() {
    // Clears the container's screens; the screens list is not touched.
    flow.clearScreens();
  }

  @Override
  public final ViewItem createLayout() {
    flow = this.createTabScreen(ScreenContainer.TabStyle.NO_TABS);
    flow.setSwipingEnabled(false);
    int len = screens.size();
    for(int i=0; i<len; i++)
      addPageToFlow(screens.get(i));
    return flow;
  }

  @Override
  public boolean isStaticTree(ViewItem currentChild) {
    return false;
  }

}
