/*
 * Hosts a Screen inside an Android fragment. The fragment builds native views from the screen's
 * layout, and the screen calls back through the PlatformImpl methods here to create concrete
 * widgets, set the title, and drive the refresh spinner, the floating action button and the
 * toolbar menu. The screen is bound in the constructor or restored from saved state in onCreate.
 * onCreateView then builds the view tree, and onStart and onStop run the screen's hooks, showcase
 * hints and a deferred bottom-padding pass. FAB clicks are routed to screen.onButtonPressed and
 * menu selections to screen.matchesText; the screen, root view, FAB, bottom inset and menu-id map
 * are shared across these paths.
 */
package android.screen.arch;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.pat.screen.arch.PxAppPatActivity;
import px.mw.android.screen.PxBaseFragment;
import px.mw.android.screen.ShowcaseManager;
import px.mw.android.screen.widget.EmbeddedBrowserWidget;
import px.mw.android.screen.widget.CompactDateSelector;
import px.mw.android.screen.widget.PxButton;
import px.mw.android.screen.widget.PxCheckBox;
import px.mw.android.screen.widget.PxFloatingActionButtonMk2;
import px.mw.android.screen.widget.PxSwitch;
import px.mw.android.screen.util.ResourceUtils;
import px.mw.android.util.AppContextHelper;

import app.clinical.ActionLog;
import app.clinical.AdapterWidget;
import app.clinical.BarcodeControl;
import app.clinical.BrowserScreen;
import app.clinical.ChartView;
import app.clinical.ComponentContainer;
import app.clinical.DatePicker2;
import app.clinical.DateRangePicker;
import app.clinical.ExtendedHashSet;
import app.clinical.FormField;
import app.clinical.IconWidget;
import app.clinical.IndexedComponent;
import app.clinical.ItemListView;
import app.clinical.LabelledView;
import app.clinical.LayoutContainer;
import app.clinical.ListView2;
import app.clinical.LongEditApi;
import app.clinical.MandatoryInputField;
import app.clinical.MenuEntry;
import app.clinical.NumberField;
import app.clinical.PasswordField;
import app.clinical.PatientSection;
import app.clinical.PlaceholderView;
import app.clinical.PlatformImpl;
import app.clinical.PxLog;
import app.clinical.PxMap;
import app.clinical.ReadCodeFieldControl;
import app.clinical.RoundedCardView;
import app.clinical.Screen;
import app.clinical.ScreenContainer;
import app.clinical.SelectableChip;
import app.clinical.ShowcaseHint;
import app.clinical.ShowcaseQueue;
import app.clinical.SmartList;
import app.clinical.Spacing;
import app.clinical.StringUtils;
import app.clinical.StyledText;
import app.clinical.TextControl;
import app.clinical.TextDisplayable;
import app.clinical.TextInputField;
import app.clinical.ValueListener;
import app.clinical.ViewItem;
import app.clinical.ZoomableCanvas;

/**
 * Fragment to load a given screen and build its views.
 */
public class PxAppFragment extends PxBaseFragment implements
        PlatformImpl, SwipeRefreshLayout.OnRefreshListener, ValueListener
{
    //region Private Variables

    //region PxBaseFragment Unused Abstract Methods
    @Override
    public int getLayoutResourceId()
    {
        // Zero because this fragment inflates its own layout in onCreateView instead of using a
        // resource id from the base class.
        return 0;
    }

    @Override
    public int getTitleId()
    {
        // Zero; this fragment returns the screen's own title from getTitle instead.
        return 0;
    }
    //endregion

    private Screen screen = null;
    /**
     * Root native view created from the screen's main ViewItem; it stays null until onCreateView,
     * and createListView checks for that.
     */
    private View layoutView = null;
    /**
     * Bottom padding in pixels given to scrolling views so content can scroll clear of the FAB; 0
     * means not yet computed, and applyBottomPadding only measures the FAB while it is 0.
     */
    private int bottomInset = 0;
    /**
     * Floating action button found in onCreateView; showSnackbar configures its icon, text and
     * click, and setFabVisible shows or hides it.
     */
    private PxFloatingActionButtonMk2 fab = null;
    /**
     * Maps the menu item ids assigned in buildOptionsMenu back to their MenuEntry; it is rebuilt
     * on each buildOptionsMenu call and read by onMenuItemSelected.
     */
    private PxMap<Integer, MenuEntry> toolbarButtonsById = null;
    //endregion

    // Necessary for Android
    public PxAppFragment()
    {
    }

    /**
     * Binds the screen to this fragment so its widget factory and UI calls land here; the
     * no-argument constructor leaves screen null until onCreate restores it.
     */
    public PxAppFragment(Screen screen)
    {
        this.screen = screen;
        screen.setPlatformImpl(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        // On recreation the screen is read back from the bundle under the same "screen" key that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            screen = AppContextHelper.getScreenValue(this, savedInstanceState, "screen");
            // If the screen cannot be restored the activity is restarted instead; super.onCreate
            // still runs before returning because Android requires fragments to call through to
            // it.
            if (screen == null) {
                PxApplication.getInstance().restartActivity(getPxActivity());
                super.onCreate(savedInstanceState);
                return;
            }
            // The restored screen is pointed at this new fragment instance as its platform.
            screen.setPlatformImpl(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Drops any child fragments still held by the child fragment manager, one transaction
        // each, before a fresh view tree is built.
        removeChildFragments();
        View view = inflater.inflate(R.layout.pxappfragment, container, false);
        ViewGroup frameParent = view.findViewById(R.id.pxappfragment_frame);
        fab = view.findViewById(R.id.pxappfragment_fab);
        // The FAB stays disabled and hidden until showSnackbar configures it; applyBottomPadding only
        // reserves room for an enabled FAB.
        fab.setEnabled(false);
        setFabVisible(false);

        // initLayout yields the screen's semantic view tree, which createWidgetView turns into
        // native Android views.
        ViewItem mainView = screen.initLayout();
        ViewGroup frame = frameParent;
        layoutView = ViewUtils.createWidgetView(getContext(), mainView);
        Screen.checkShadowKeys(new ExtendedHashSet<String>(), mainView);
        // A static tree is wrapped in a scrollable layout inflated into the frame, and the widget
        // is added to that scroll view; a simple tree instead gets medium padding on all four
        // sides of the frame itself.
        if (screen.isStaticTree(mainView)) {
            inflater.inflate(R.layout.pxappfragmentscrollable, frame, true);
            frame = frame.findViewById(R.id.pxappfragment_scrollview);
        }
        else if (screen.isSimpleTree(mainView)) {
            int defaultPadding = Spacing.MEDIUM.getDp();
            // Spacing.MEDIUM is given in dp and converted to pixels, because setPaddingRelative
            // takes pixels.
            int padding = ViewUtils.dpToPx(defaultPadding);
            frame.setPaddingRelative(padding, padding, padding, padding);
        }
        // addView throws IllegalStateException when the child already has a parent; the catch logs
        // the screen, the view and its whole parent chain to locate that parent, then rethrows.
        try {
            frame.addView(layoutView);
        }
        catch (IllegalStateException ex) {
            PxLog.debug("This screen is " + screen.getClass());
            PxLog.debug("LayoutView is " + layoutView.getClass() + " - " + layoutView);
            ViewParent parent = layoutView.getParent();
            while (parent != null) {
                PxLog.debug("Parent: " + parent.getClass() + " - " + parent);
                parent = parent.getParent();
            }
            throw ex;
        }
        ArrayList<ScreenTabGroup> tabGroup = px.mw.android.screen.util.ViewUtils.findChildrenOfType(frame, ScreenTabGroup.class);
        // For each bottom tab bar, its height is added to the FAB's bottom margin
        for (int i=0; i < tabGroup.size(); i++) {
            ScreenTabGroup tab = tabGroup.get(i);
            if (tab.getGroupType().getPosition() == ScreenContainer.TabPosition.BOTTOM) {
                HorizontalScrollView lastTab = tab.getTabLayout();
                // measure(0, 0) passes UNSPECIFIED specs in both directions, so the tab bar
                // reports its natural height before any layout pass.
                lastTab.measure(0, 0);
                int lastTabHeight = lastTab.getMeasuredHeight();
                px.mw.android.screen.util.ViewUtils.addMargins(fab, 0, 0, 0, lastTabHeight);
            }
        }
        // The resolved background colour is applied to the content frame and reused for the
        // demographics banner so the two match.
        int backgroundColor = screen.resolveBackground(mainView).getValue();
        frame.setBackgroundColor(backgroundColor);
        ViewGroup demographicsFrame = view.findViewById(R.id.pxappfragment_demographicsframe);
        ViewItem demographics = screen.createDemographicsBanner();
        if (demographics != null) {
            demographicsFrame.addView(ViewUtils.createWidgetView(getContext(), demographics));
            demographicsFrame.setBackgroundColor(backgroundColor);
            // Roots other than a ScreenContainer get medium bottom padding under the banner to
            // separate it from the content.
            if ( !(mainView instanceof ScreenContainer)) {
                demographicsFrame.setPaddingRelative(0, 0, 0, ViewUtils.dimensionToPx(Spacing.MEDIUM));
            }
        }
        else {
            // With no banner the frame is removed from layout entirely with GONE, not just left
            // empty.
            demographicsFrame.setVisibility(View.GONE);
        }

        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.pxswiperefreshlayout);
        if (refreshLayout != null) {
            // Only refreshable screens get pull-to-refresh, handled by onRefresh; for other
            // screens the gesture is disabled.
            if (screen.getRefreshable()) {
                refreshLayout.setOnRefreshListener(this);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
        Screen.assignSourceObjects(mainView, screen);
        tagView(view);
        PxButton.setFragmentForButtons(this, view);
        // Only a top-level screen, one with no parent screen, contributes toolbar items.
        setHasOptionsMenu(!screen.hasParentScreen());
        return view;
    }

    @Override
    public void onRefresh()
    {
        // Pull-to-refresh hands off to the screen's asynchronous refresh; the spinner stays on
        // until refreshView turns it off.
        screen.refreshAsync();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // Saves the screen under the key that onCreate reads back on recreation.
        AppContextHelper.putScreenState(this, outState, "screen", screen);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        // The first start after creation runs screen.onLeave once, reports any failure as a
        // "create" error, and marks the screen created so later starts skip this block.
        if ( !screen.isCreated()) {
            try {
                screen.onLeave();
            }
            catch (Throwable ex) {
                Screen.reportUncaughtException(ex, screen, "create");
            }
            screen.setCreated(true);
        }

        BaseActivity activity = getPxActivity();
        // A non-root screen started while the activity is returning to its root skips the hide-FAB
        // hook, showcases and bottom padding entirely.
        if (activity.isReturningToRootScreen() && !activity.isRootScreen()) {
            // Navigating back to root screen. Don't init.
            super.onStart();
            return;
        }

        try {
            // Failures in hideFabButton are reported under "init"; afterwards isFabHidden is
            // expected to be true, otherwise a warning is logged.
            screen.hideFabButton();
        }
        catch (Throwable ex) {
            Screen.reportUncaughtException(ex, screen, "init");
        }
        if ( !screen.isFabHidden()) {
            PxLog.warn(screen.getClass() + " isn't calling super.init().");
        }
        // Showcase hints and the deferred bottom padding are applied on each full start, after the
        // screen hook has run.
        showShowcases();
        scheduleBottomPadding();
        super.onStart();
    }

    @Override
    public void onStop()
    {
        try {
            // Mirror of onStart: failures in showFabButton are reported under "uninit", and a
            // screen still reporting its FAB hidden afterwards triggers a warning.
            screen.showFabButton();
        }
        catch (Throwable ex) {
            Screen.reportUncaughtException(ex, screen, "uninit");
        }
        if (screen.isFabHidden()) {
            PxLog.warn(screen.getClass() + " isn't called super.uninit()");
        }
        // Removes this screen's hints from the showcase queue by title when it stops.
        dismissShowcases();
        super.onStop();
    }

    // Implemented Semantic UI Interfaces
    //region PlatformImpl
    @Override
    public TextInputField createTextInputField(boolean multiline)
    {
        return new TextEntryField(getContext(), multiline);
    }

    @Override
    public BarcodeControl createBarcodeControl()
    {
        return new BarcodeView(getContext());
    }

    @Override
    public PlaceholderView createPlaceholderView()
    {
        return new ProgressWidget(getContext());
    }

    @Override
    public TextControl createTextControl()
    {
        // Unlike the other factories, this widget is built from the screen rather than from a
        // Context.
        return new SelectableChip(screen);
    }

    @Override
    public PasswordField createPasswordField()
    {
        return new PasswordInputLayout(getContext());
    }

    @Override
    public PatientSection createPatientSection()
    {
        return new ComponentContainer(getContext());
    }

    @Override
    public ZoomableCanvas createInputWidget()
    {
        return new CanvasView(getContext());
    }

    @Override
    public TextDisplayable createTextDisplayable(TextDisplayable.Emphasis style)
    {
        // The button is given this fragment through setFragment, as are the icon widgets created
        // further down.
        EmphasisButton button = new EmphasisButton(getContext(), style);
        button.setFragment(this);
        return button;
    }

    @Override
    public <T> ListView2<T> createListView(app.clinical.ListAdapter<? extends ViewItem, T> eventListener)
    {
        RecyclerViewWidget recyclerView = new RecyclerViewWidget<>(getContext(), eventListener);
        // Once the fragment's main view exists, the new list's own SwipeRefreshLayout is disabled;
        // this requires the recycler view to contain a view with that id.
        if (layoutView != null) {
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) recyclerView.findViewById(R.id.pxswiperefreshlayout);
            refreshLayout.setEnabled(false);
        }
        return recyclerView;
    }

    @Override
    public IndexedComponent createIndexedComponent() {
        return new PagerWidget(getContext(), this);
    }

    @Override
    public ItemListView createItemListView()
    {
        return new ObsChartWidget(getContext());
    }

    @Override
    public DatePicker2 createDatePicker(DatePicker2.PickerMode mode)
    {
        // DATE and any unexpected mode give ClearableDateSelector, TIME gives DateTimeField, and
        // DATE_TIME gives PxDateTimeFragment; the default branch logs the mode before falling
        // back.
        switch (mode) {
            case DATE:
                return new ClearableDateSelector(getContext());

            case TIME:
                return new DateTimeField(getContext());

            case DATE_TIME:
                return new PxDateTimeFragment(getContext());

            default:
                PxLog.warn("Unhandled mode [" + mode + "], defaulting to Date");
                return new ClearableDateSelector(getContext());
        }
    }

    @Override
    public NumberField createNumberField()
    {
        return new DecimalEditWidget(getContext());
    }

    @Override
    public LabelledView createRawLabelledView()
    {
        return new PxSwitch(getContext());
    }

    @Override
    public DateRangePicker createDateRangePicker()
    {
        return new CompactDateSelector(getContext());
    }

    @Override
    public LongEditApi createLongEdit()
    {
        return new LongEditWidget(getContext());
    }

    @Override
    public ReadCodeFieldControl createTextField()
    {
        return new ReadCodeSearchView(getContext());
    }

    @Override
    public RoundedCardView createRoundedCard()
    {
        return new CardWidget(getContext(), this);
    }

    @Override
    public IconWidget createIconWidget(boolean isCircular)
    {
        // Circular icons use CircleImage and others use PxScaledImageView; both are handed this
        // fragment.
        if (isCircular) {
            CircleImage circleImage = new CircleImage(getContext());
            circleImage.setFragment(this);
            return circleImage;
        } else {
            PxScaledImageView scaledImage = new PxScaledImageView(getContext());
            scaledImage.setFragment(this);
            return scaledImage;
        }
    }

    @Override
    public MandatoryInputField createMandatoryInputField()
    {
        return new PxLayoutWidget(getContext());
    }

    @Override
    public StyledText createStyledText()
    {
        return new PxStyledTextView(getContext());
    }

    @Override
    public AdapterWidget createAdapterWidget()
    {
        return new PxHtmlTextView(getContext());
    }

    @Override
    public <X, Y> ChartView<X, Y> createChartView(Class<X> keyClass, Class<Y> valueClass)
    {
        return new PxAppAndroidLineChartWidget<>(getContext(), keyClass, valueClass);
    }

    @Override
    public LabelledView createLabelledView()
    {
        return new PxCheckBox(getContext());
    }

    @Override
    public FormField createFormField(boolean isRadio)
    {
        // Radio fields become a ComboBoxField; all others become a ListEditView bound to the
        // screen.
        if (isRadio) {
            return new ComboBoxField(getContext());
        } else {
            return new ListEditView(getContext(), screen);
        }
    }

    @Override
    public LayoutContainer createLayoutContainer()
    {
        return new PxLinearLayout(getContext(), this);
    }

    @Override
    public ScreenContainer createScreenContainer(ScreenContainer.TabStyle groupType)
    {
        // BOTTOM_NAVIGATION gets its own container; every other tab style becomes a
        // ScreenTabGroup, which onCreateView later scans for bottom tab bars.
        if (groupType == ScreenContainer.TabStyle.BOTTOM_NAVIGATION) {
            return new BottomNavScreenContainer(getContext());
        }
        return new ScreenTabGroup(getContext(), this, groupType);
    }

    @Override
    public BrowserScreen createBrowser()
    {
        return new EmbeddedBrowserWidget(getContext());
    }

    @Override
    public Object getDrawerButton()
    {
        FragmentActivity activity = getActivity();
        // Returns null when the host activity is not a BaseActivity.
        if (activity instanceof BaseActivity) {
            return ((BaseActivity) activity).getOpenDrawerButton();
        }
        else {
            return null;
        }
    }

    @Override
    public void setTitle(String subTitle)
    {
        // The cast requires a BaseActivity host; the title is skipped when the activity has no
        // support action bar.
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(subTitle);
        }
    }

    @Override
    public void setFabVisible(boolean isCollapsed)
    {
        // true shows the FAB and false hides it; this is separate from the enabled state that
        // showSnackbar sets.
        if (isCollapsed) {
            fab.show();
        }
        else {
            fab.hide();
        }
    }

    @Override
    public void reload()
    {
        // Turns the refresh spinner on from code; unlike refreshView, this requires the fragment's
        // view to exist.
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.pxswiperefreshlayout);
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void refreshView()
    {
        // A missing view is ignored; otherwise the spinner is stopped.
        View view = getView();
        if (view == null) {
            return;
        }
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pxswiperefreshlayout);
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void refresh()
    {
        px.mw.android.screen.util.ViewUtils.updateComponents(getView());
    }

    @Override
    public boolean hasNativeFeature()
    {
        // True only when the device counts as a tablet and is turned a quarter turn either way
        // from its natural orientation; for example, smallestScreenWidthDp 720 at ROTATION_270
        // gives true, while the same device at ROTATION_0 or a 400 dp phone at ROTATION_90 gives
        // false.
        int rotation = getScreenRotation();
        return isTablet() && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
    }

    /**
     * A tablet is a device whose smallest width is at least 600 dp.
     */
    private boolean isTablet()
    {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    @Override
    public PxFloatingActionButtonMk2 getFloatingActionButton()
    {
        // Scans only the direct children of the fragment's root view and returns the first FAB
        // found, or null; the cast requires the root to be a ViewGroup.
        ViewGroup fragment = (ViewGroup) getView();
        for (int i = 0; i < fragment.getChildCount(); i++) {
            View child = fragment.getChildAt(i);
            if (child instanceof PxFloatingActionButtonMk2) {
                return (PxFloatingActionButtonMk2) child;
            }
        }
        return null;
    }

    @Override
    public void showSnackbar(String actionButtonTitle, String actionButtonIconName, final String eventName)
    {
        // A null or empty icon name clears the icon; otherwise the name is resolved to a drawable
        // id at runtime.
        if (StringUtils.isNullOrEmpty(actionButtonIconName)) {
            fab.setIcon(null);
        } else {
            int iconId = ResourceUtils.getDrawableId(actionButtonIconName, getContext());
            fab.setIconResource(iconId);
        }
        fab.setText(actionButtonTitle);
        // The click replays the event name through onReceived, so it gets the same
        // disabled-activity check and logging as other button presses.
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onReceived(eventName);
            }
        });
        // Enabling the FAB is what lets applyBottomPadding reserve space for it; visibility is
        // still left to setFabVisible.
        fab.setEnabled(true);
    }

    @Override
    public void onReceived(String actionCommand)
    {
        // Presses are dropped while the activity is disabled; otherwise the command is logged and
        // passed to the screen, and an unhandled or throwing press is logged or reported instead
        // of propagating.
        if (PxButton.isActivityDisabled(getPxActivity())) {
            return;
        }
        ActionLog.record(actionCommand);
        try {
            if ( !screen.onButtonPressed(actionCommand)) {
                PxLog.warn("Unhandled button press [" + actionCommand + "]");
            }
        }
        catch (Throwable ex) {
            Screen.reportUncaughtException(ex, screen, "buttonPressed, actionCommand = " + actionCommand);
        }
    }

    public String getScreenName()
    {
        return screen.getClass().getSimpleName();
    }

    /**
     * Puts the keyboard away, then finishes the screen.
     */
    @Override
    public void close()
    {
        BaseActivity activity = getPxActivity();
        View view = activity.getContentView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        finish();
    }

    @Override
    public String getFragmentTag()
    {
        // The screen's canonical class name serves as the fragment tag, so two fragments for the
        // same screen class share one tag.
        return screen.getClass().getCanonicalName();
    }

    @Override
    public String getTitle()
    {
        // A fragment whose screen could not be restored has no title; its activity is restarting.
        return screen == null ? null : screen.getTitle();
    }

    @Override
    public void resume()
    {
        // Invalidates the current activity's options menu so Android rebuilds it.
        PxApplication.getCurrentActivity().invalidateOptionsMenu();
    }

    @Override
    public void finish()
    {
        // Does nothing when the activity is missing or destroyed; only a PxAppPatActivity host is
        // finished, and any other host just logs a warning.
        BaseActivity activity = getPxActivity();
        if (activity != null && !activity.isDestroyed()) {
            if (activity instanceof PxAppPatActivity) {
                activity.finish();
            }
            else {
                PxLog.warn("Trying to finish screen but it isn't a PxAppPatActivity. Activity: ["
                        + activity.getClass() + "]. Fragment: [" + getClass() + "]");
            }
        }
    }

    public int getBottomInset()
    {
        return bottomInset;
    }

    public void setBottomInset(int padding)
    {
        bottomInset = padding;
    }

    @Override
    public int getWidgetWidth(ViewItem view)
    {
        // Builds the native view for the item, measures it with unspecified width and height, and
        // returns its natural width converted by pxToDp.
        View virtualView = ViewUtils.createWidgetView(getContext(), view);
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        virtualView.measure(spec, spec);
        int pixels = virtualView.getMeasuredWidth();
        return ViewUtils.pxToDp(pixels);
    }

    private void scheduleBottomPadding()
    {
        // Posting defers applyBottomPadding to a later message on the UI thread, so it runs after
        // onStart has returned rather than during it.
        FrameLayout frameParent = (FrameLayout) findView(R.id.pxappfragment_frame);
        frameParent.post(new Runnable() {
            @Override
            public void run() {
                applyBottomPadding();
            }
        });
    }
    //endregion

    @Override
    public void addWidget(ViewItem view)
    {
        // The scroll is posted so it runs after the current UI-thread work, once layout has had a
        // chance to place the view.
        final View realView = ViewUtils.createWidgetView(getContext(), view);
        realView.post(new Runnable()
        {
            @Override
            public void run()
            {
                px.mw.android.screen.util.ViewUtils.scrollToView(realView);
            }
        });
    }

    @Override
    public void buildOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Calls the base prepare hook first, then rebuilds the id map from scratch so entries from
        // an earlier menu are dropped.
        super.onPrepareOptionsMenu(menu);
        toolbarButtonsById = new PxMap<>();
        SmartList<MenuEntry> toolbarButtons = screen.getToolbarButtons();
        if ( !SmartList.isNullOrEmptyList(toolbarButtons)) {
            // Ids start at 100 and rise by one per entry in list order, so three entries get 100,
            // 101 and 102, and each id is mapped to its entry for onMenuItemSelected.
            int menuItemId = 100;
            for (int i = 0; i < toolbarButtons.size(); i++) {
                MenuEntry button = toolbarButtons.get(i);
                MenuItem menuItem = menu.add(0, menuItemId, 0, button.getTitle());
                toolbarButtonsById.put(menuItemId, button);
                menuItemId++;
                menuItem.setVisible(true);
                String iconName = button.getIconName();
                if (!StringUtils.isNullOrEmpty(iconName)) {
                    // Acquire icon drawable
                    int iconResId = ResourceUtils.getDrawableId(iconName, PxApplication.getInstance());
                    Drawable icon = ResourcesCompat.getDrawable(getContext().getResources(), iconResId, null);
                    // Set icon color
                    int white = 0xFFFFFFFF; // hex for white
                    icon.setColorFilter(white, PorterDuff.Mode.SRC_ATOP);
                    // Assign icon to button
                    menuItem.setIcon(icon);
                }
                // ALWAYS, OVERFLOW_ONLY and IF_ROOM map to the matching MenuItem flags; any other
                // option is logged and sent to the overflow menu.
                int actionBarOption = MenuItem.SHOW_AS_ACTION_IF_ROOM;
                switch (button.getShowOption()) {
                    case ALWAYS:
                        actionBarOption = MenuItem.SHOW_AS_ACTION_ALWAYS;
                        break;
                    case OVERFLOW_ONLY:
                        actionBarOption = MenuItem.SHOW_AS_ACTION_NEVER;
                        break;
                    case IF_ROOM:
                        actionBarOption = MenuItem.SHOW_AS_ACTION_IF_ROOM;
                        break;
                    default:
                        PxLog.warn("Unhandled show option " + button.getShowOption());
                        actionBarOption = MenuItem.SHOW_AS_ACTION_NEVER;
                        break;
                }
                // The with-text flag is OR-ed onto the chosen mode; for example, IF_ROOM with a
                // title gives SHOW_AS_ACTION_IF_ROOM | SHOW_AS_ACTION_WITH_TEXT.
                if (button.showsTitle()) {
                    actionBarOption |= MenuItem.SHOW_AS_ACTION_WITH_TEXT;
                }
                menuItem.setShowAsAction(actionBarOption);
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item)
    {
        int menuItemId = item.getItemId();
        // Finds the entry by the id buildOptionsMenu assigned; the result is whether
        // screen.matchesText accepts its action command, and an unknown id returns false after a
        // warning.
        MenuEntry button = toolbarButtonsById.lookup(menuItemId);
        if (button != null) {
            String actionCommand = button.getActionCommand();
            return screen.matchesText(actionCommand);
        }
        else {
            PxLog.warn("Unexpected menuItem. Title [" + BaseActivity.getMenuItemTitle(item) + "]");
            return false;
        }
    }

    private void applyBottomPadding()
    {
        FrameLayout frameParent = (FrameLayout) findView(R.id.pxappfragment_frame);
        // A missing frame ends the pass early without touching any padding.
        if (frameParent == null) {
            return;
        }
        PxFloatingActionButtonMk2 fab = getFloatingActionButton();
        // The inset is measured only while it is 0 and the FAB is enabled: measured height plus
        // bottom padding plus bottom margin, for example 56 + 0 + 16 = 72 px.
        if (bottomInset == 0 && fab.isEnabled()) {
            ViewGroup.MarginLayoutParams fabParams = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
            fab.measure(0, 0);
            setBottomInset(fab.getMeasuredHeight() + fab.getPaddingBottom() + fabParams.bottomMargin);
        }
        // With no inset, as when the FAB was never enabled, no view padding is changed.
        if (bottomInset > 0) {
            applyPaddingToViews(frameParent, ScrollView.class);
            applyPaddingToViews(frameParent, NestedScrollView.class);
            applyPaddingToViews(frameParent, RecyclerView.class);
            applyPaddingToViews(frameParent, EmbeddedBrowserWidget.class);
        }
    }

    private <T extends View> void applyPaddingToViews(FrameLayout frameParent, Class<T> type)
    {
        ArrayList<T> views = px.mw.android.screen.util.ViewUtils.findChildrenOfType(frameParent, type);
        for (int i=0; i < views.size(); i++) {
            T view = views.get(i);
            // Views whose class is nested inside ViewPager2 are skipped; top-level classes have a
            // null declaring class and are padded.
            if (view.getClass().getDeclaringClass() != ViewPager2.class) {
                // Only bottom padding is modified, other attributes are not changed
                int leftPadding = view.getPaddingStart();
                int topPadding = view.getPaddingTop();
                int rightPadding = view.getPaddingEnd();
                view.setPaddingRelative(leftPadding, topPadding, rightPadding, bottomInset);
            }
        }
    }

    private void showShowcases()
    {
        // Only hints with index -1 or below are shown; a target is either a semantic ViewItem,
        // which is converted to its native view, or already a View, which the cast requires.
        ArrayList<ShowcaseHint> showcaseHints = getScreenPresenter().getShowcaseItemIntentions();
        for (int i=0; i < showcaseHints.size(); i++) {
            ShowcaseHint hint = showcaseHints.get(i);
            if (hint.getIndex() <= -1) {
                String key = hint.getTitle();
                Object targetView = hint.getTarget();
                View realView = null;
                if (targetView instanceof ViewItem) {
                    realView = ViewUtils.createWidgetView(getContext(), (ViewItem) targetView);
                }
                else {
                    realView = (View) targetView;
                }
                String text = hint.getText();
                boolean highlight = hint.isHighlighted();
                ShowcaseManager.getInstance().show(key, realView, text, highlight);
            }
        }
    }

    private void dismissShowcases()
    {
        // Every hint for the screen is removed from the showcase queue by title, whatever its
        // index, unlike showShowcases, which shows only negative-index hints.
        ArrayList<ShowcaseHint> showcaseHints = getScreenPresenter().getShowcaseItemIntentions();
        for (int i=0; i < showcaseHints.size(); i++) {
            ShowcaseHint hint = showcaseHints.get(i);
            String key = hint.getTitle();
            ShowcaseQueue.removeByKey(key);
        }
    }

    private void removeChildFragments()
    {
        FragmentManager fragmentManager = getChildFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i=0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            // Each removal is committed in its own transaction; commit schedules the removal
            // rather than applying it at once.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    public Screen getScreenPresenter()
    {
        return screen;
    }
}
