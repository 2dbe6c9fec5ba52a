package android.screen.arch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ResourceUtils;
import px.mw.android.util.AppContextHelper;

import app.clinical.Colour;
import app.clinical.Logger;
import app.clinical.RecordAction;
import app.clinical.Refreshable;
import app.clinical.Screen;
import app.clinical.ScreenContainer;
import app.clinical.SmartList;

/**
 * Shows its screens in a bottom navigation bar.
 */
public class BottomNavScreenContainer extends FrameLayout implements ScreenContainer,
        BottomNavigationView.OnNavigationItemSelectedListener,
        BottomNavigationView.OnNavigationItemReselectedListener {

    /**
     * screens and screenTitles are parallel lists indexed alike; screenTitles holds each screen's
     * icon name. Every add or remove must touch both.
     */
    private SmartList<Screen> screens = new SmartList<>();
    private SmartList<String> screenTitles = new SmartList<>();
    /**
     * Index into screens of the screen last shown.
     */
    private int currentIndex = 0;
    private Refreshable screenChangeListener = null;

    //Android - specifics
    private BottomNavigationView bottomNavigation = null;

    public BottomNavScreenContainer(@NonNull Context context) {
        super(context);

        // Inflate the widget layout and attach a listener, but don't show the correct title/picture for it yet
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = li.inflate(R.layout.pxappandroidbottomnavigationwidget, this);

        bottomNavigation = inflatedView.findViewById(R.id.bottomNavigationBar);

        // Register listeners to fire when a menu item is selected
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        bottomNavigation.setOnNavigationItemReselectedListener(this);
    }

    /*
     At most five menu items are shown. When there are more than five screens, the fifth menu item
     is a "more" item that shows the remaining screens in an overflow list.
     */

    private void rebuildMenu() {

        // Remove all items from the menu
        bottomNavigation.getMenu().removeGroup(0);

        // Add the correct number of menu items
        int screenCount = screens.size();
        // Example: with 7 screens, items 0 to 3 are screens and item 4 is "more"; with 5 screens
        // all five are screens.
        for(int i = 0; i < screenCount; i++) {

            // If this is the overflow menu item position then show "more" in the menu and stop
            if(isOverflowIndex(i)) {
                // The "more" entry uses menu id 0; it is recognised by its position, not its id.
                addMenuEntry(AppContextHelper.getStringById(R.string.more), "more_horizontal", 0);
                break;
            }

            // Add this menu item
            addMenuItem(i);
        }

        // Since we've removed all the menu items, the selected item needs to be updated
        updateCheckedItem(currentIndex);
    }

    /**
     * An index of -1, used for the overflow slot, leaves no item checked.
     */
    private void updateCheckedItem(int index) {

        // If we have a "more" menu item, then no other item can be checked, so override the index
        if(isOverflowIndex(index)) {
            index = -1;
        }

        // First we turn off exclusive checking for the group...
        Menu menu = bottomNavigation.getMenu();
        // In an exclusive group, checking one item unchecks the others; turning exclusivity off
        // lets each item's state be set directly.
        menu.setGroupCheckable(0,true, false);

        // Now we can set the checked state of each item...
        for(int i = 0; i < menu.size(); i++) {
            boolean checked = index == i;
            menu.getItem(i).setChecked(checked);
        }

        // ...and finally make the group exclusive again.
        menu.setGroupCheckable(0,true, true);
    }

    private void addMenuItem(int index) {

        // Get the screen that needs to be added as a menu item
        Screen screen = screens.get(index);
        // This list stores the icon name for the screen.
        String icon = (screenTitles.get(index));
        // The menu id comes from the title, so two screens with the same title share one id, one
        // badge and one fragment tag.
        int menuId = menuIdOf(screen);
        addMenuEntry(screen.getTitle(), icon, menuId);
        updateBadge(screen);
    }

    private void addMenuEntry(String title, String icon, int menuId) {
        Menu menu = bottomNavigation.getMenu();
        MenuItem item = menu.add(0, menuId, 0, title);
        int drawable = ResourceUtils.getDrawableId(icon, PxApplication.getInstance());
        item.setIcon(ContextCompat.getDrawable(getContext(), drawable));
    }

    private int findMenuIndex(MenuItem menuItem) {

        Menu menu = bottomNavigation.getMenu();
        int size = menu.size();
        for(int i = 0; i < size; i++) {
            MenuItem checkMenuItem = menu.getItem(i);

            if(checkMenuItem.getItemId() == menuItem.getItemId()) {
                return i;
            }
        }

        // -1 means the item is not in this menu.
        return -1;
    }

    private int menuIdOf(Screen screen) {
        // String.hashCode is stable, so the same title always gives the same id across rebuilds.
        return screen.getTitle().hashCode();
    }

    private boolean isOverflowIndex(int index) {
        // Example: with 6 screens, index 4 is "more"; with 5 screens, index 4 is an ordinary
        // screen.
        return index == 4 && screens.size() > 5;
    }

    private void showOverflowMenu() {

        SmartList<RecordAction> overflowItems = new SmartList<>();

        // Starts at 4, the screen the "more" item took the place of.
        for(int i = 4; i < screens.size(); i++) {

            String title = screens.get(i).getTitle();
            String icon = screenTitles.get(i);
            // Copies the loop variable into a local the anonymous class can capture.
            int index = i;

            RecordAction item = new RecordAction() {
                @Override
                public String getName() {
                    return title;
                }

                @Override
                public String getUntranslatedName() {
                    return title;
                }

                // Choosing an overflow entry shows that screen through setCurrentScreenIndex.
                @Override
                protected void performActionImpl() {

                    // Show the chosen screen
                    setCurrentScreenIndex(index);
                }

                @Override
                public String getIconName() {
                    return icon;
                }

                @Override
                public int getActionType() {
                    return -1;
                }
            };

            overflowItems.add(item);
        }

        MenuPresenter.showItems(overflowItems);
    }

    /**
     * Removes the screen at this index from both lists, clears its parent and rebuilds the menu.
     */
    @Override
    public void removeScreen(int screenIndex) {

        // Remove the element from the SmartLists
        screens.remove(screenIndex).setParentScreen(null);
        screenTitles.remove(screenIndex);
        rebuildMenu();
    }

    @Override
    public Screen getScreen(int screenIndex) {
        // An out-of-range index logs a warning and returns null rather than throwing.
        if(screenIndex <= -1 || screenIndex >= SmartList.sizeOf(screens)) {
            Logger.logWarning("Failed to find app screen at index " + screenIndex + ". Number of screens: " + SmartList.sizeOf(screens));
            return null;
        }

        return screens.get(screenIndex);
    }

    /**
     * Returns false when the bottom navigation view rejects the menu id with
     * IllegalArgumentException.
     */
    public boolean updateBadge(Screen screen) {
        int menuId = menuIdOf(screen);

        try {
            BadgeDrawable badge = bottomNavigation.getOrCreateBadge(menuId);
            int number = screen.getBadgeNumber();

            // A zero or negative count hides the badge.
            if(number <= 0) {
                badge.setVisible(false);
            }
            else {
                badge.setBackgroundColor(Colour.PINK_RED.getValue());
                badge.setNumber(number);
                badge.setVisible(true);
            }

            return true;
        }
        catch(IllegalArgumentException e) {
            return false;
        }
    }

    public void addScreen(int index, Screen screen, String icon) {

        // Get the parent screen
        Screen parentScreen = ViewUtils.getScreen(getContext());

        // Assign the new screen as a child of the parent, add to SmartList, and rebuild the menu
        screen.setParentScreen(parentScreen);
        screens.add(index, screen);
        screenTitles.add(index, icon);
        int menuId = menuIdOf(screen);
        int screenCount = screens.size();
        // rebuildMenu runs after both lists are updated, since it reads both by index.
        rebuildMenu();

        // Show the first screen if the parent isn't created yet
        if(screenCount == 1) {
            // If the parent is not created yet, the first screen added is shown at once.
            if (!parentScreen.isCreated()) {
                setCurrentScreenIndex(0);
            }
        }

        // Is the parent screen already initialised?
        if(parentScreen.isCreated()) {

            FragmentActivity activity = (FragmentActivity)px.mw.android.screen.util.ViewUtils.findActivity(getContext());
            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            // Finds the fragment by the same tag setCurrentScreenIndex gives it.
            Fragment fragment = fragmentManager.findFragmentByTag(String.valueOf(menuId));

            if (fragment != null && fragment.isAdded()) {
                // currentIndex moves to the last screen only when its fragment is already added.
                currentIndex = screenCount - 1;
            }
        }
    }

    /**
     * Shows the screen at screenIndex. currentIndex is set first so the listener refreshed at the
     * end sees the new index.
     */
    @Override
    public void setCurrentScreenIndex(int screenIndex) {

        // Change currentIndex
        currentIndex = screenIndex;
        updateCheckedItem(screenIndex);

        // Cache key elements
        Screen screen = screens.get(screenIndex);
        PxAppFragment fragment = new PxAppFragment(screen);
        int menuId = menuIdOf(screen);

        // Replace the currently loaded fragment with the requested fragment
        FragmentActivity activity = (FragmentActivity)px.mw.android.screen.util.ViewUtils.findActivity(getContext());
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Tagging with the menu id lets addScreen find this fragment again.
        fragmentTransaction.replace(androidx.preference.R.id.content, fragment, String.valueOf(menuId));
        fragmentTransaction.commit();

        // Pop the old fragment from the backstack
        fragmentManager.popBackStack();

        screen.updateMenu();

        if(screenChangeListener != null) {
            screenChangeListener.refresh();
        }

    }

    @Override
    public void addScreen(Screen screen, String icon) {
        // Appends after the last screen.
        addScreen(this.getScreenCount(), screen, icon);
    }

    @Override
    public void clearScreens() {

        // Stop notifying of any changes
        screenChangeListener = null;
    }

    @Override
    public int getCurrentScreenIndex() {
        return currentIndex;
    }

    @Override
    public boolean getKeepAllTabsInitted() {
        return false;
    }

    @Override
    public boolean getPxEnabled() {
        return ViewUtils.isViewEnabled(this);
    }

    @Override
    public int getScreenCount() {
        return screens.size();
    }

    @Override
    public boolean getVisible() {
        return ViewUtils.isVisible(this);
    }

    /**
     * isSelectedScreen is read before removeScreen, which shifts the lists.
     */
    @Override
    public void insertScreen(int index, Screen screen, String icon) {

        // Remember whether the screen being replaced is the selected one
        boolean isSelectedScreen = getCurrentScreenIndex() == index;

        // Remove the old screen
        removeScreen(index);

        // Insert the screen
        addScreen(index, screen, icon);

        // Show the new screen if the old one was selected
        if(isSelectedScreen) {
            // After the insert, index refers to the new screen.
            setCurrentScreenIndex(index);
        }

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // For items before "more", the menu position equals the screen index.
        int menuIndex = findMenuIndex(item);

        // This shouldn't ever happen, but if it somehow does...
        if(menuIndex == -1) {
            Logger.logWarning("Selected a menu item that isn't in the menu");
            return false;
        }

        // Check for the "more" menu item being pressed
        if(isOverflowIndex(menuIndex)) {
            showOverflowMenu();
            // Returning false leaves "more" unselected.
            return false;
        }

        // Selected a normal menu item so show the requested screen
        setCurrentScreenIndex(menuIndex);

        // Returning true lets the bottom bar mark this item as selected.
        return true;
    }


    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {
    }


    @Override
    public void setKeepAllTabsInitted(boolean enabled) {
    }

    @Override
    public void setPxEnabled(boolean enabled) {
        ViewUtils.setEnabledRecursive(this, enabled);
    }

    @Override
    public void setScreenChangeListener(Refreshable listener) {
        this.screenChangeListener = listener;
    }

    @Override
    public void setSwipingEnabled(boolean enabled) {
        // Since we extend FrameLayout (not ViewPager), we don't need to worry about this
        Logger.logInvalidMethod();
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.applyVisibility(this, visible);
    }

}
