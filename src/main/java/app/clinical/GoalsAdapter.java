/*
 * Turns a mixed list of heading strings and Goal objects into rows. Strings become HeadingPanel
 * headings, and goals become CardPanel cards showing the note text and full description.
 * getItemViewType maps each item to type 0 or 1, which both createLayout and bindItem switch on.
 * Tapping a goal opens it in GoalScreen.
 */
package app.clinical;

class GoalsAdapter extends ListAdapter {
    public GoalsAdapter(Screen screen) {
        super(screen);
    }

    @Override
    public void bindItem(ViewItem itemView, Object item) {
        // Any other item gives type -1, which only logs a warning and leaves the view unbound.
        int itemType = getItemViewType(item);
        if (itemType == 0) {
            ((HeadingPanel) itemView).setHeading((String) item);
        } else if (itemType == 1) {
            CardPanel carditem = (CardPanel) itemView;
            Goal goal = (Goal) item;
            String title = goal.getNoteText();
            String caption = goal.describeFull();
            carditem.setTitleText(title);
            carditem.setCaptionText(caption);
        } else {
            Logger.logWarning("Unexpected itemType [" + itemType + "]");
        }
    }

    @Override
    public void onPrimaryAction(Object item) {
        if (item instanceof Goal) {
            GoalScreen.openGoal((Goal) item);
        } else {
            Logger.logWarning("Unexpected primary action performed for [" + item + "]");
        }
    }

    @Override
    public String getGhostText() {
        return Localizer.translateSimple("There are no goals to display.");
    }

    @Override
    public int[] getItemTypes() {
        return new int[]{0, 1};
    }

    @Override
    public ViewItem createLayout(Screen screen, int itemType) {
        if (itemType == 0) {
            return new HeadingPanel(screen);
        } else if (itemType == 1) {
            return new CardPanel(screen, true, true, false);
        } else {
            Logger.logWarning("Unexpected itemType [" + itemType + "]");
            // An unknown type yields no view after the warning.
            return null;
        }
    }

    @Override
    public int getItemViewType(Object item) {
        if (item instanceof String) {
            return 0;
        } else if (item instanceof Goal) {
            return 1;
        } else {
            Logger.logWarning("Unexpected item " + ReflectionUtils.classOf(item));
            return -1;
        }
    }

    @Override
    public String getItemText(Object item) {
        if (item instanceof Goal) {
            // Goals are identified by a "GoalSelected: " prefix plus their unique id, while
            // headings return null.
            return "GoalSelected: " + ((Goal) item).getUniqueId();
        }
        return null;
    }
}
