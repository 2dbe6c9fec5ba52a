/*
 * A vertical container that shows child screens as ViewPager2 pages, with a TabLayout placed above
 * or below the pager according to the tab style. Screens live in an ordered list of entries, each
 * holding a screen and an icon key, and that list feeds both the fragment adapter and the tabs.
 * Adding or removing a screen updates the list first and notifies the adapter only while attached.
 * The adapter and tab mediator are created in onAttachedToWindow. Page changes flag which screen
 * is current, hide the keyboard, post a refresh to the listener and update the parent menu.
 */
package android.screen.arch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import px.mw.android.PxApplication;
import px.mw.android.screen.util.ResourceUtils;

import app.clinical.InteractionLogger;
import app.clinical.LayoutContainer;
import app.clinical.Logger;
import app.clinical.Refreshable;
import app.clinical.Screen;
import app.clinical.ScreenContainer;
import app.clinical.SmartList;
import app.clinical.StringUtils;

@SuppressLint("ViewConstructor")
public class ScreenTabGroup extends PxLinearLayout implements ScreenContainer
{
    /**
     * Ordered entries backing both the pager and the tabs; an index here is also a page and tab
     * position.
     */
    private SmartList<ScreenEntry> screens = new SmartList<>();
    private TabLayout tabLayout = null;
    private ViewPager2 pager = null;
    /**
     * Hosting fragment; its presenter becomes each added screen's parent, and it owns the pager's
     * fragment adapter.
     */
    private PxAppFragment parentScreen = null;
    private Refreshable screenChangeListener = null;
    private ScreenContainer.TabStyle groupType = null;
    /**
     * When true, every page stays created off screen; updateOffscreenPageLimit turns this into the
     * pager's limit.
     */
    private boolean keepAllTabsInitted = false;

    public ScreenTabGroup(Context context, PxAppFragment parentFragment, ScreenContainer.TabStyle style)
    {
        super(context, null);

        setPxOrientation(LayoutContainer.Orientation.VERTICAL);

        groupType = style;

        tabLayout = new TabLayout(getContext());

        // Adding the tab layout before the pager puts the tabs on top; the BOTTOM case adds it
        // after the pager further down, so child order sets the position.
        if (groupType.getPosition() == ScreenContainer.TabPosition.TOP)
            addView(tabLayout);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Selections are logged only while the pager is attached to a window.
                if (pager.isAttachedToWindow())
                {
                    InteractionLogger.logTabSelected(tab.getPosition(), StringUtils.toText(tab.getText()));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Zero height with weight 1 makes the pager fill whatever vertical space the tab layout
        // leaves.
        addView((pager = new ViewPager2(getContext())), new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, 0, 1.0F));

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageSelected(int selectedPageIndex)
            {
                Activity activity = px.mw.android.screen.util.ViewUtils.findActivity(getContext());

                // Page changes arriving after the activity is destroyed are ignored, so screens
                // and the menu are not touched during teardown.
                if (activity != null && activity.isDestroyed())
                    return;

                // Only the screen at the selected index is flagged as current. For example,
                // selecting page 2 of 4 sets false, false, true, false.
                for (int screenIndex = 0; screenIndex < screens.size(); screenIndex++)
                    screens.get(screenIndex).getScreen().setIsCurrentTab(screenIndex == selectedPageIndex);

                ViewUtils.hideKeyboardFromFocus();

                // The refresh runs 10 ms later and reads the listener field at that moment, so a
                // listener cleared in the meantime is skipped.
                postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (screenChangeListener != null)
                        {
                            screenChangeListener.refresh();
                        }
                    }
                }, 10L);

                parentFragment.getScreenPresenter().updateMenu();
            }
        });

        if (groupType.getPosition() == ScreenContainer.TabPosition.BOTTOM)
            addView(tabLayout);

        parentScreen = parentFragment;
    }

    @Override
    public void setCurrentScreenIndex(int screenIndex)
    {
        selectScreen(screenIndex, false);
    }

    @Override
    public void addScreen(Screen screen, String iconKey)
    {
        // Appending is an insert at the current count.
        addScreen(getScreenCount(), screen, iconKey);
    }

    @Override
    public void clearScreens()
    {
        // Only the screen change listener is cleared; the entries in the screen list remain.
        this.screenChangeListener = null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int getCurrentScreenIndex()
    {
        return pager.getCurrentItem();
    }

    public ScreenContainer.TabStyle getGroupType()
    {
        return this.groupType;
    }

    @Override
    public boolean getKeepAllTabsInitted()
    {
        return keepAllTabsInitted;
    }

    @Override
    public int getScreenCount()
    {
        return screens.size();
    }

    @Override
    public Screen getScreen(int screenIndex)
    {
        // Out-of-range indexes, including negatives, log a warning and return null instead of
        // throwing. For example, index 3 with 3 screens returns null.
        if (screenIndex > -1 && screenIndex < SmartList.sizeOf(screens))
            return screens.get(screenIndex).getScreen();
        else
        {
            Logger.logWarning("Failed to find app screen at index " + screenIndex + ". Number of screens: " + SmartList.sizeOf(screens));
            return null;
        }
    }

    public TabLayout getTabLayout()
    {
        return tabLayout;
    }

    @Override
    public void insertScreen(int screenIndex, Screen screen, String iconKey)
    {
        // replace the screen at the given index, keeping it selected if it was the current one
        boolean wasCurrentScreen = getCurrentScreenIndex() == screenIndex;

        // The current index is read before removal because removal changes the list the pager
        // shows.
        removeScreen(screenIndex);

        addScreen(screenIndex, screen, iconKey);

        // Reselecting keeps the replacement visible. For example, replacing screen 1 while page 1
        // is shown leaves the new screen 1 on screen.
        if (wasCurrentScreen)
            setCurrentScreenIndex(screenIndex);
    }

    @Override
    public void removeScreen(int screenIndex)
    {
        // The removed screen is detached from its parent. The adapter is notified only while
        // attached, because the pager has no adapter before the first attach.
        screens.remove(screenIndex).getScreen().setParentScreen(null);

        if (isAttachedToWindow())
        {
            pager.getAdapter().notifyItemRemoved(screenIndex);
            updateTabMode();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // A new adapter and tab mediator are created on every attach, reading the current screen
        // list, so changes made while detached appear here.
        updateTabMode();
        pager.setAdapter(new ScreenPagerAdapter());

        TabLayoutMediator tabMediator = new TabLayoutMediator(tabLayout, pager, new TabLayoutMediator.TabConfigurationStrategy()
        {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int screenIndex)
            {
                ScreenEntry screenEntry = screens.get(screenIndex);
                String iconKey = screenEntry.getIconKey();

                // A title is set when the style has labels, has no icon tabs, or the entry lacks
                // an icon key, so an entry without an icon key still shows its title.
                if (groupType.hasLabels() || (groupType.hasTabs() == false || StringUtils.isBlank(iconKey)))
                    tab.setText(screenEntry.getScreenTitle());

                if (groupType.hasTabs() && StringUtils.isBlank(iconKey) == false)
                {
                    // The icon key is resolved to a resource id; 0 means no match, and the tab
                    // then gets no icon.
                    int iconId = ResourceUtils.getIconResId(iconKey, PxApplication.getInstance());

                    if (iconId != 0)
                        tab.setIcon(iconId);
                }

                Screen screen = screenEntry.getScreen();

                configureTab(tab, screen);
            }
        });

        tabMediator.attach();
    }

    private void configureTab(TabLayout.Tab tab, Screen screen)
    {
    }

    public void addScreen(int insertIndex, Screen screen, String iconKey)
    {
        // This local parentScreen is the fragment's presenter, shadowing the fragment field; the
        // later isCreated check uses the presenter.
        Screen parentScreen = this.parentScreen.getScreenPresenter();

        screen.setParentScreen(parentScreen);

        screens.add(insertIndex, new ScreenEntry(screen, iconKey));

        if (isAttachedToWindow())
        {
            pager.getAdapter().notifyItemInserted(insertIndex);
            updateTabMode();
        }

        // The limit depends on the screen count, so it is recomputed on every add.
        updateOffscreenPageLimit();

        // A screen added after the parent is created and already flagged as current becomes the
        // selected page, without animation.
        if (parentScreen.isCreated() && screen.getIsCurrentTab())
            selectScreen(insertIndex, false);
    }

    public void selectScreen(final int index, final boolean animated)
    {
        // when not laid out yet, wait for the first layout pass before selecting the page
        if (isLaidOut())
            pager.setCurrentItem(index, animated);
        else
        {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {

                @Override
                public void onGlobalLayout()
                {
                    // The listener removes itself on its first call, so the page is selected once,
                    // after the first layout pass.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    pager.setCurrentItem(index, animated);
                }
            });
        }
    }

    @Override
    public void setKeepAllTabsInitted(boolean keepAllTabsInitted)
    {
        this.keepAllTabsInitted = keepAllTabsInitted;
        updateOffscreenPageLimit();
    }

    @Override
    public void setScreenChangeListener(Refreshable screenChangeListener)
    {
        this.screenChangeListener = screenChangeListener;
    }

    @Override
    public void setSwipingEnabled(boolean swipingEnabled)
    {
        pager.setUserInputEnabled(swipingEnabled);
    }

    private void updateTabMode()
    {
        // Measuring is posted to run later on the UI thread, after the current add, remove or
        // attach has finished changing the tabs.
        tabLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                DisplayMetrics displayMetrics = new DisplayMetrics();

                PxApplication.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                int widthPixels = displayMetrics.widthPixels;
                int maxTabWidth = 0;

                for (int tabIndex = 0; tabIndex < tabLayout.getTabCount(); tabIndex++)
                {
                    // The tab layout's first child is the strip holding the tab views; each is
                    // measured unconstrained to get its natural width.
                    View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(tabIndex);

                    tab.measure(0, 0);

                    maxTabWidth = Math.max(maxTabWidth, tab.getMeasuredWidth());
                }

                // Fixed mode is used when every tab fits at the widest tab's width. For example, 4
                // tabs with the widest at 200 px need 800 px, which fits 1080 px and fills it. 6
                // such tabs need 1200 px and switch to scrolling.
                int totalTabWidth = tabLayout.getTabCount() * maxTabWidth;

                if (totalTabWidth <= widthPixels)
                {
                    tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                }
                else
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            }
        });
    }

    public void updateOffscreenPageLimit()
    {
        // Keeping all tabs sets the limit to the screen count, for example 5 for five screens.
        // Otherwise, or with no screens, -1 leaves the pager's default limit.
        int limit = (!keepAllTabsInitted || screens.size() <= 0) ? -1 : screens.size();

        pager.setOffscreenPageLimit(limit);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    private class ScreenPagerAdapter extends FragmentStateAdapter
    {
        public ScreenPagerAdapter()
        {
            // The adapter is bound to the parent fragment, so page fragments are created as its
            // children.
            super(ScreenTabGroup.this.parentScreen);
        }

        @Override
        public boolean containsItem(long itemId)
        {
            // An id is kept only if some current screen produces it, which lets the state adapter
            // discard fragments of removed screens.
            for (int index = 0; index < screens.size(); index++)
            {
                if (itemId == getItemId(index))
                    return true;
            }

            return false;
        }

        @Override
        @NonNull
        public Fragment createFragment(int position)
        {
            ScreenEntry screenEntry = screens.get(position);
            // Each page is a new fragment for the entry's screen, given the parent's bottom inset.
            PxAppFragment fragment = new PxAppFragment(screenEntry.getScreen());
            fragment.setBottomInset(ScreenTabGroup.this.parentScreen.getBottomInset());
            return fragment;
        }

        @Override
        public int getItemCount()
        {
            return screens.size();
        }

        @Override
        public long getItemId(int position)
        {
            // Ids come from the screen object's identity hash, so a screen keeps its id when
            // others are inserted or removed before it.
            return System.identityHashCode(screens.get(position).getScreen());
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    private static class ScreenEntry
    {
        private Screen screen = null;
        private String iconKey = null;

        public ScreenEntry(Screen screen, String iconKey)
        {
            this.screen = screen;
            this.iconKey = iconKey;
        }

        public String getIconKey()
        {
            return iconKey;
        }

        public Screen getScreen()
        {
            return screen;
        }

        /**
         * The title is read from the screen on each call, so tabs configured later show the
         * screen's current title.
         */
        public String getScreenTitle()
        {
            return screen.getTitle();
        }
    }
}
