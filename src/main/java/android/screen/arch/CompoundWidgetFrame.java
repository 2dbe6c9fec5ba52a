package android.screen.arch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.clinical.AbstractCompoundWidget;
import app.clinical.FilterChangeListener;
import app.clinical.Screen;
import app.clinical.DataConnectComponent;
import app.clinical.Lockable;
import app.clinical.Logger;
import app.clinical.Marker;
import app.clinical.SourcePropertyBinder;
import app.clinical.ValueListener;
import px.mw.android.screen.PxBaseFragment;
import px.mw.android.screen.widget.FragmentHost;

/**
 * Adapter class that wraps {@link AbstractCompoundWidget} into a frame.
 * Implements FragmentHost, ValueListener, Lockable
 */
@SuppressLint("ViewConstructor")
public final class CompoundWidgetFrame extends FrameLayout implements FragmentHost, ValueListener, Lockable {

    /**
     * Assigned once in the constructor. Every delegating method below dereferences it, so the
     * frame expects a non-null widget.
     */
    private AbstractCompoundWidget widget = null;

    /**
     * Constructor of the widget to be wrapped into CompoundWidgetFrame.
     *
     * @param widget the {@link AbstractCompoundWidget} to be wrapped.
     */
    public CompoundWidgetFrame(final Context context, final AbstractCompoundWidget widget) {
        super(context);
        this.widget = widget;
        ViewUtils.disableClipping(this);
        // Sizes are forwarded in dp. A pixel change that converts to the same dp width and height
        // is not forwarded. On the first layout the old bounds are all zero, so the widget sees an
        // old size of 0 x 0.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int oldWidthDp = ViewUtils.pxToDp(oldRight - oldLeft);
                int oldHeightDp = ViewUtils.pxToDp(oldBottom - oldTop);
                int newWidthDp = ViewUtils.pxToDp(right - left);
                int newHeightDp = ViewUtils.pxToDp(bottom - top);
                // Skip the callback when neither dp dimension changed, so the widget is not
                // notified on every relayout.
                if (oldWidthDp != newWidthDp || oldHeightDp != newHeightDp) {
                    widget.setPadding(oldWidthDp, oldHeightDp, newWidthDp, newHeightDp);
                }
            }
        });
    }

    /**
     * Sends action to the wrapped widget's buttonPressed method for handling.
     *
     * @param actionCommand pressed button action.
     * @return <i>true</i> if action was handled in the widget's buttonPressed method,
     * otherwise <i>false</i>.
     */
    private boolean handleAction(String actionCommand) {
        // A widget exception is reported and counted as handled. The failed action then goes no
        // further, to neither an ancestor nor the screen.
        try {
            return widget.onButtonPressed(actionCommand);
        } catch (Throwable th) {
            Screen.reportUncaughtException(th, widget, "buttonPressed, actionCommand = " +
                    actionCommand);
            return true;
        }
    }

    /**
     * Used to determine whether the {@link AbstractCompoundWidget} available in the frame
     * implements the {@link DataConnectComponent} interface.
     *
     * @return <i>true</i> if the wrapped widget implements the {@link DataConnectComponent}
     * interface, <i>false</i> otherwise.
     */
    private boolean hasDataConnect() {
        return widget instanceof DataConnectComponent;
    }

    /**
     * Casts the wrapped widget to the DataConnectComponent interface type.
     *
     * @return A DataConnectComponent object.
     */
    private DataConnectComponent getDataConnect() {
        return (DataConnectComponent) widget;
    }

    /**
     * If the wrapped widget implements the {@link DataConnectComponent} interface, calls its
     * {@link DataConnectComponent#loadChoiceFromSource()} method.
     */
    @Override
    public void loadChoiceFromSource() {
        if (hasDataConnect()) {
            getDataConnect().loadChoiceFromSource();
        }
    }

    @Override
    public void onReceived(String actionCommand) {
        // Dispatch order is the widget first, then the nearest ValueListener ancestor or fragment,
        // then the screen. The warning is logged only when the screen also declines the command.
        if (! handleAction(actionCommand)) {
            ValueListener vl = px.mw.android.screen.util.ViewUtils.findAncestorOrFragment(this, ValueListener.class,
                    false, null);
            if (vl != null) {
                vl.onReceived(actionCommand);
            } else {
                if (! widget.getScreen().onButtonPressed(actionCommand)) {
                    Logger.logWarning("Unhandled action command " + actionCommand);
                }
            }
        }
    }

    /**
     * The frame has no use for a page factory, so this is intentionally a no-op.
     */
    @Override
    public void setPageFactory(PxBaseFragment pageFactory) {
        // do nothing
    }

    /**
     * If the wrapped widget implements the {@link DataConnectComponent} interface, adds a
     * listener to it.
     *
     * @param fl the {@link FilterChangeListener} to be added.
     */
    @Override
    public void addDataListener(FilterChangeListener fl) {
        if (hasDataConnect()) {
            getDataConnect().addDataListener(fl);
        }
    }

    /**
     * Used to get the component type for the widget.
     *
     * @return if the wrapped widget is not an instance of {@link DataConnectComponent},
     * returns <i>-1</i>.
     * Other components return the respective type of the inspected object.
     */
    @Override
    public short getComponentType() {
        if (hasDataConnect()) {
            return getDataConnect().getComponentType();
        }
        // -1 marks a widget with no data connection.
        return -1;
    }

    public AbstractCompoundWidget getCompoundWidget() {
        return widget;
    }

    /**
     * If the wrapped widget implements the {@link DataConnectComponent} interface, this method
     * gets its adapter.
     *
     * @return the adapter returned from the inspected widget object, or <i>null</i>.
     */
    @Override
    public SourcePropertyBinder getDataConnectAdapter() {
        if (hasDataConnect()) {
            return getDataConnect().getDataConnectAdapter();
        }
        return null;
    }

    /**
     * Returns the indicator showing whether data are saved or not.
     *
     * @return if the wrapped widget is not an instance of the {@link DataConnectComponent}
     * interface, method returns <i>true</i>, otherwise <i>getDataConnect().getDataSaved()</i>
     * is returned.
     */
    @Override
    public boolean getDataSaved() {
        if (hasDataConnect()) {
            return getDataConnect().getDataSaved();
        }
        // A widget with no data connection has nothing to save, so it never reports unsaved data.
        return true;
    }

    /**
     * Gets the inspected widget object's <i>Marker</i> source.
     *
     * @return the inspected widget object's <i>Marker</i> source, or <i>null</i>.
     */
    @Override
    public Marker getSourceObject() {
        if (hasDataConnect()) {
            return getDataConnect().getSourceObject();
        }
        return null;
    }

    /**
     * Gets the inspected widget object's source property name.
     *
     * @return the inspected widget object's source property name, or an empty string.
     */
    @Override
    public String getSourceProperty() {
        if (hasDataConnect()) {
            return getDataConnect().getSourceProperty();
        }
        // An empty string rather than null is returned for widgets with no data connection.
        return "";
    }

    /**
     * If the wrapped widget implements the {@link DataConnectComponent} interface, removes a
     * listener from it.
     *
     * @param fl the {@link FilterChangeListener} to be removed.
     */
    @Override
    public void removeDataListener(FilterChangeListener fl) {
        if (hasDataConnect()) {
            getDataConnect().removeDataListener(fl);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init runs after the view is attached. A failure is reported, and
        // ComponentUtils.updateComponents still runs, so the children are updated either way.
        try {
            widget.init();
        } catch (Throwable th) {
            Screen.reportUncaughtException(th, widget, "init");
        }
        px.mw.android.screen.util.ViewUtils.updateComponents(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // uninit runs before the superclass detaches, mirroring the attach order. A failing uninit
        // does not stop the detach.
        try {
            widget.uninit();
        } catch (Throwable th) {
            Screen.reportUncaughtException(th, widget, "uninit");
        }
        super.onDetachedFromWindow();
    }

    /**
     * If the wrapped widget implements the {@link DataConnectComponent} interface, sets its
     * <i>Marker</i> source.
     *
     * @param source the <i>Marker</i> relating to the data object.
     */
    @Override
    public void setSourceObject(Marker source) {
        if (hasDataConnect()) {
            getDataConnect().setSourceObject(source);
        }
    }

    /**
     * If the wrapped widget implements the {@link DataConnectComponent} interface, sets its
     * source property name.
     *
     * @param sourceProperty the source property name.
     */
    @Override
    public void setSourceProperty(String sourceProperty) {
        if (hasDataConnect()) {
            getDataConnect().setSourceProperty(sourceProperty);
        }
    }

    /**
     * If the wrapped widget implements the {@link DataConnectComponent} interface, calls its
     * {@link DataConnectComponent#pushChoiceToSource()} method.
     */
    @Override
    public void pushChoiceToSource() {
        if (hasDataConnect()) {
            getDataConnect().pushChoiceToSource();
        }
    }

    /**
     * If the wrapped widget implements the {@link Lockable} interface and is enabled, its
     * {@link Lockable#isLocked()} result is combined with the children's validity.
     *
     * @return the children's validity, combined with the wrapped widget's result where it
     * applies.
     */
    @Override
    public boolean isLocked() {
        // Children are always checked, even when the widget's own result is also used.
        boolean childrenValidity = px.mw.android.screen.util.ViewUtils.areChildrenValid(this);

        // A disabled widget's own check is skipped, so only the children decide.
        if (widget instanceof Lockable && widget.getPxEnabled()) {
            Lockable l = (Lockable) widget;
            boolean dataObjectValidity;

            try {
                dataObjectValidity = l.isLocked();
            } catch (Throwable th) {
                Screen.reportUncaughtException(th, widget, "validData");
                // A check that throws counts as false, so the frame reports false too.
                dataObjectValidity = false;
            }

            // all should be valid
            return dataObjectValidity && childrenValidity;
        }

        return childrenValidity;
    }
}
