/*
 * Demo screen that hosts a bottom-navigation tab container in which each tab can add more tabs,
 * move to the next tab, and attach or clear a screen-change listener. The outer screen keeps every
 * tab it has created in a list, so createLayout can re-add them all to the new container it builds
 * each time. addTab records a tab and also adds it to the current container, so it relies on
 * createLayout having set that field first. Each tab button sends its own caption as the action
 * string, and handleUnknownAction matches on it.
 */
package app.clinical;

public class BottomNavDemoScreen extends Screen {

    private ScreenContainer screens = null;
    /**
     * Pre-incremented in addTab, so tab numbers start at 1.
     */
    private int screenCount = 0;
	/**
	 * Every tab created by addTab, in creation order, kept so a rebuilt container can be filled
	 * again.
	 */
	private SmartList<Screen> tabs = new SmartList<Screen>();

    public BottomNavDemoScreen() {
        super();
        setTitleFormatted("Bottom Navigation");
    }

    /**
     * A numbered tab page whose actions all work on the enclosing screen's shared container.
     */
    class TabScreen extends Screen {
    	private int index = 0;
    	
    	public TabScreen(int index) {
			super();
			this.index = index;
			setTitle("Screen " + index);
		}

		@Override
		public boolean handleUnknownAction(String action) {
    		// Action strings must match the button captions in createLayout exactly; anything
    		// unmatched goes to the superclass and its result is returned, otherwise true.
    		if(action.equals("Add tab"))
    		{
    			addTab();
    		}
    		else if(action.equals("Move to next screen"))
    		{
    			// Shows the screen at the next index, wrapping to 0 after the last one. With 3
    			// screens and current index 2, index 0 is shown.
    			int count = screens.getScreenCount();
    			// Wraps to the first tab after the last one, e.g. with 3 tabs and current index 2,
    			// nextIndex becomes 3, which is not below the count, so index 0 is shown.
    			int nextIndex = screens.getCurrentScreenIndex() + 1;
    			if(nextIndex >= count)
    			{
    				nextIndex = 0;
    			}
    			screens.setCurrentScreenIndex(nextIndex);
    		}
    		else if(action.equals("Set screen change listener"))
    		{
    			screens.setScreenChangeListener(new Refreshable() {
					
					@Override
					public void refresh() {
						Logger.log("SCREEN CHANGE LISTENER TRIGGERED");
					}
				});
    		}
    		else if(action.equals("Remove screen change listener"))
    		{
    			// Passing null replaces any listener set by the previous branch.
    			screens.setScreenChangeListener(null);
    		}
    		else
    		{
    			return super.handleUnknownAction(action);
    		}
    		return true;
		};

		@Override
		public void onLeave() {
			super.onLeave();
		}
    	
    	@Override
    	protected ViewItem createLayout() {
    		LayoutContainer column = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    		StyledText tx = createBodyLabel("Screen " + index);
    		column.addChild(tx);
    		column.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Add tab"));
    		column.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Move to next screen"));
    		column.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Set screen change listener"));
    		column.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Remove screen change listener"));
    		// Adds 50 labels numbered 1 to 50 after the four buttons.
    		for(int i = 0; i < 50; ++i)
    		{
    		   column.addChild(createBodyLabel(String.valueOf(i + 1)));
    		}
    		return column;
    	}
    }

    private void addTab() {
      TabScreen screen = new TabScreen(++screenCount);
      tabs.add(screen);
      // Adding the tab to both the list and the live container keeps them in step; the container
      // exists only after createLayout has run.
      screens.addScreen(screen, "warning_triangle");
  }

    @Override
    public void onLeave() {
    	super.onLeave();
    	// Each time this screen is left, two more tabs are appended to the list and the container.
    	addTab();
    	addTab();
    	
    }

    @Override
    protected ViewItem createLayout() {
        // A new container is created on every layout pass, and all recorded tabs are re-added in
        // order, so tabs outlive a rebuild.
        screens = createTabScreen(ScreenContainer.TabStyle.BOTTOM_NAVIGATION);
        for (int i=0; i<tabs.size(); i++) {
            Screen screen = tabs.get(i);

            screens.addScreen(screen, "warning_triangle");
        }

        return screens;
    }
}
