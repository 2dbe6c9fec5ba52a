/*
 * Base for widgets made of other widgets: the subclass builds one container in createLayout,
 * initLayout stores it, and visibility, enabled state and action commands are forwarded to that
 * container. Because of that forwarding, initLayout has to run in the subclass constructor before
 * any of those calls, or they fail on a null layout. init and uninit track whether the widget is
 * live, and each keeps a stamped Throwable so a repeated call can log where the earlier one came
 * from. For widgets that are also a Marker, init refills their bound values from a per-widget map
 * of screen variables.
 */
package app.clinical;

import com.google.j2objc.annotations.Weak;

import java.lang.ref.WeakReference;

/**
 * Base class for widgets built from other widgets. Subclasses build their layout in
 * {@link #createLayout(Screen)} and must call {@link #initLayout()} in their constructor.
 */
public abstract class AbstractCompoundWidget implements ActionContainer, ButtonPressHandler {
    /**
     * Owning screen, passed to createLayout and used to look up the screen variables for the
     * shadow map.
     */
    @Weak
    private Screen screen = null;
    /**
     * Held weakly, so this widget does not keep its platform-side wrapper alive;
     * getPlatformWrapper returns null once the wrapper is collected or if none was ever set.
     */
    private WeakReference<Object> platformWrapperRef = null;
    /**
     * Single child container returned by createLayout; it stays null until initLayout runs.
     */
    private ActionContainer layout = null;
    private boolean initialised = false;
    /**
     * Throwable created at the last successful init or uninit, with the current time in its
     * message; it is logged when a later call repeats that step, so the log shows where the
     * earlier call came from.
     */
    private Throwable initTrace = null;
    /**
     * Explicit key for the shadow map; when it is null or empty, getSourcePropertyShadowMapKey
     * falls back to other keys.
     */
    private String shadowMapKey = null;

    public AbstractCompoundWidget(Screen screen) {
        this.screen = screen;
    }

    /**
     * @return A list of children for this view.
     */
    @Override
    public SmartList<ViewItem> getChildren() {
        // The only child is the layout, so the list holds a null entry if initLayout has not run
        // yet.
        SmartList<ViewItem> toReturn = new SmartList<>();
        toReturn.add(layout);
        return toReturn;
    }

    /**
     * Gets the layout widget that wraps this class.
     *
     * @return the layout container.
     */
    public final ActionContainer getLayout() {
        if (layout == null) {
            Logger.logWarning(this.getClass() + " - null layout - you have forgotton to call prepareLayout in your constructor.");
        }
        return layout;
    }

    public final Object getPlatformWrapper() {
        return platformWrapperRef == null ? null : platformWrapperRef.get();
    }

    @Override
    public final boolean getPxEnabled() {
        return layout.getPxEnabled();
    }

    public final Screen getScreen() {
        return screen;
    }

    /**
     * Builds the screen-variable key from the simple class name, an underscore and
     * getSourcePropertyShadowMapKey. For example, an AddressWidget bound to source property
     * "HomeAddress" with no explicit key uses "AddressWidget_HomeAddress". It returns null with a
     * warning when the key is null or empty, and also when any Throwable is raised, such as when
     * no screen is available yet.
     */
    public final MultiValueMap<String, Object> getSourcePropertyShadowMap() {
        try {
            String sourcePropertyShadowMapKey = getSourcePropertyShadowMapKey();
            if (!StringUtils.isNullOrEmpty(sourcePropertyShadowMapKey)) {
                return getScreen().getScreenVariables(StringBuilders.concat(getClass().getSimpleName() + "_" + sourcePropertyShadowMapKey));
            }
            Logger.logWarning("Using a PxAbstractAppCompoundWidget as a source property, but it doesn't override getSourcePropertyShadowMapKey correctly (got [" + sourcePropertyShadowMapKey + "] back)");
            return null;
        } catch (Throwable t) {
            Logger.logErrorWithMessage(t, "Using a PxAbstractAppCompoundWidget as a source property, but failed to get the Source Property Shadow Map. You've probably added the widget to the screen before it's ready to be used.");
            return null;
        }
    }

    /**
     * Precedence is the explicit key, then the bound source property for data-connected widgets,
     * then the fully qualified class name. Only the second case can give an empty key, which
     * happens when no source property has been set.
     */
    public String getSourcePropertyShadowMapKey() {
        if (!StringUtils.isNullOrEmpty(shadowMapKey)) {
            return shadowMapKey;
        }
        if (this instanceof DataConnectComponent) {
            return ((DataConnectComponent) this).getSourceProperty();
        }
        return getClass().getName();
    }

    @Override
    public final boolean getVisible() {
        return layout.getVisible();
    }

    /**
     * The first call stamps initTrace. A repeated call keeps the first stamp and logs it.
     * Repopulation from the shadow map runs on every call, including repeats.
     */
    public void init() {
        if (initialised) {
            Logger.logWarning("Double init of compound widget");
            Logger.logError(initTrace);
        } else {
            initialised = true;
            this.initTrace = new Throwable("Widget previously initted @ " + DateTime.now());
        }
        if (this instanceof Marker) {
            SourcePropertyBinder.repopulate(this, getSourcePropertyShadowMap());
        }
    }

    @Override
    @Deprecated
    public void setActionAndLabel(ButtonPressHandler handler, String string) {
        layout.setActionAndLabel(handler, string);
    }

    public boolean isInitialised() {
        return initialised;
    }

    /**
     * This call is required in the constructor of your compound widget.
     */
    public void initLayout() {
        // Must be called from the subclass constructor body, not from this constructor. A layout
        // built during the super constructor would have its child-widget fields reset by the
        // subclass field initialisers, which run afterwards.
        layout = createLayout(getScreen());
    }

    /**
     * Reloads this widget's layout from its source.
     */
    protected void reloadLayout() {
        Screen.reloadWidgets(layout);
    }

    /**
     * There are three cases. A live widget is marked not initialised and re-stamped. A widget that
     * was never stamped only logs a warning. A widget that was already uninitialised logs the
     * trace from the earlier uninit. After a clean uninit, init can run again normally.
     */
    public void uninit() {
        if (initialised) {
            initialised = false;
            this.initTrace = new Throwable("Widget previously uninitted @ " + DateTime.now());
        } else if (initTrace == null) {
            Logger.logWarning("Uninitting a compound widget when it wasn't initted in the first place");
        } else {
            Logger.logWarning("Double uninit of compound widget");
            Logger.logError(initTrace);
        }
    }

    /**
     * Sets the action command on the layout.
     *
     * @param actionCommand Command to link action
     */
    @Override
    public void setActionCommand(String actionCommand) {
        layout.setActionCommand(actionCommand);
    }

    @Override
    public void setLongPressActionCommand(String charSequence) {
        layout.setLongPressActionCommand(charSequence);
    }

    public final void setPlatformWrapper(Object platformWrapper) {
        this.platformWrapperRef = new WeakReference<>(platformWrapper);
    }

    @Override
    public void setPxEnabled(boolean enabled) {
        layout.setPxEnabled(enabled);
    }

    public void setShadowMapKey(String string) {
        this.shadowMapKey = string;
    }

    @Override
    public final void setVisible(boolean visible) {
        layout.setVisible(visible);
    }

    protected abstract ActionContainer createLayout(Screen screen);

    /**
     * Returns false to mean the command was not handled; subclasses handle their own commands and
     * fall back to this.
     */
    @Override
    public boolean onButtonPressed(String command) {
        return false;
    }

    public void setPadding(int left, int top, int right, int bottom) {
    }

}
