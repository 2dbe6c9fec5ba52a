/*
 * Static helpers that link platform views to the app's widget model. They convert between dp and
 * pixels using the application's display metrics, hide the soft keyboard, and attach click and
 * long-click listeners that ignore disabled views. They also pass enabled and visibility state
 * down or up the view tree. createWidgetView and getViewItem map in opposite directions between
 * widget items and views, and a compound widget is wrapped in a CompoundWidgetFrame that is cached
 * on the widget. Several helpers reach the current activity or application through PxApplication
 * statics, so one must exist when they are called.
 */
package android.screen.arch;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import app.clinical.AbstractCompoundWidget;
import app.clinical.ButtonPressHandler;
import app.clinical.Logger;
import app.clinical.ReflectionUtils;
import app.clinical.Screen;
import app.clinical.Spacing;
import app.clinical.ViewItem;

import px.mw.android.PxApplication;
import px.mw.android.screen.widget.PxButton;

public class ViewUtils
{
	/**
	 * Put the keyboard away if it has the focus.
	 */
	public static void hideKeyboardFromFocus()
	{
		// getCurrentFocus returns null when nothing in the current activity has focus, and in that
		// case the keyboard is left as it is.
		final View focusView = PxApplication.getCurrentActivity().getCurrentFocus();

		if (focusView != null)
			hideSoftInput(focusView);
	}

	public static void hideSoftInput(final View view)
	{
		view.clearFocus();
		final InputMethodManager imm = (InputMethodManager) PxApplication.getCurrentActivity().getSystemService(
			Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}


	public static void disableClipping(final ViewGroup vo)
	{
		vo.setClipToPadding(false);
		vo.setClipChildren(false);
	}

	/**
	 * Converts a size in dp to physical pixels.
	 */
	public static int dpToPx(final int dp)
	{
		// -1 passes through unchanged
		if (dp == -1)
			return -1;

		// applyDimension multiplies by the display density, and the cast truncates. For example,
		// 10 dp at density 2.0 gives 20 px, and 3 dp at density 1.5 gives 4.5, which becomes 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, PxApplication.getInstance().getResources()
			.getDisplayMetrics());
	}

	public static int dimensionToPx(final Spacing dimension)
	{
		return dpToPx(dimension.getDp());
	}

	/** Convert physical pixel size to DP size. */
	public static int pxToDp(final int pix)
	{
		final DisplayMetrics metrics = PxApplication.getInstance().getResources().getDisplayMetrics();
		// The division is in floating point and then truncated, so 25 px at density 2.0 gives 12
		// dp, and converting that back with dpToPx gives 24 px rather than 25.
		return (int) (pix / metrics.density);
	}

	/** Convenient wrapper. */
	public static Screen getScreen(final Context context)
	{
		final Activity activity = px.mw.android.screen.util.ViewUtils.findActivity(context);
		// Returns null when the context's activity does not host a screen, including when no
		// activity is found, because instanceof is false for null.
		return activity instanceof ScreenHost ? ((ScreenHost) activity).getScreen() : null;
	}

	public static boolean isViewEnabled(final View view)
	{
		return view.isEnabled();
	}

	public static View createWidgetView(final Context context, final ViewItem uiWidget)
	{
		// This check must come before the plain View check, because a WebView is also a View and
		// would otherwise be returned without its scrolling wrapper.
		if (uiWidget instanceof WebView)
		{
			final ScrollView scrollView = new ScrollView(context);
			scrollView.addView((View) uiWidget);
			scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			return scrollView;
		}

		if (uiWidget instanceof View)
			return (View) uiWidget;

		if (uiWidget instanceof AbstractCompoundWidget)
		{
			final AbstractCompoundWidget compoundWidget = (AbstractCompoundWidget) uiWidget;
			// The frame is stored on the compound widget, so later calls return the same frame
			// instead of building a second parent for the same layout.
			CompoundWidgetFrame liquidViewParent = (CompoundWidgetFrame) compoundWidget.getPlatformWrapper();
			if (liquidViewParent == null)
			{
				liquidViewParent = new CompoundWidgetFrame(context, compoundWidget);
				// The compound widget's layout is converted recursively, so nested compound
				// widgets get their own frames.
				liquidViewParent.addView(createWidgetView(context, compoundWidget.getLayout()));
				compoundWidget.setPlatformWrapper(liquidViewParent);
			}
			return liquidViewParent;
		}

		Logger.logWarning("Unhandled PxAppWidgetI type " + ReflectionUtils.classOf(uiWidget)
			+ " - it's neither a View nor a PxAbstractAppCompoundWidget");
		return null;
	}

	public static boolean isVisible(final View view)
	{
		return view.getVisibility() == View.VISIBLE;
	}

	public static ViewItem getViewItem(final View object)
	{
		if (object instanceof ViewItem)
			return (ViewItem) object;

		// This is the reverse of createWidgetView. A frame maps back to the compound widget it
		// wraps, and any other non-widget view gives null.
		if (object instanceof CompoundWidgetFrame)
			return ((CompoundWidgetFrame) object).getCompoundWidget();

		return null;
	}

	public static void setClickAction(final View target, final String action, final Fragment fragment)
	{
		target.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View clickedView)
			{
				// A click on a disabled view does nothing. pressButton receives the target
				// captured when the listener was set, not the clicked view.
				if (PxButton.isViewDisabled(clickedView))
					return;

				PxButton.pressButton(action, target, fragment);
			}
		});
	}

	/** Standard click handler for ButtonPressHandler implementers. */
	public static void setActionCommandClick(final View downloadBut, final ButtonPressHandler handler, final String actionCommand)
	{
		downloadBut.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View clickedView)
			{
				if (PxButton.isViewDisabled(clickedView))
					return;

				// The handler returns false for a command it does not recognise. That case is only
				// logged, and the click is otherwise dropped.
				if (!handler.onButtonPressed(actionCommand))
					Logger.logWarning("Unexpected actionCommand [" + actionCommand + "]");
			}
		});
	}

	public static void setEnabledRecursive(final View view, final boolean enabled)
	{
		view.setEnabled(enabled);
		if (view instanceof ViewGroup)
		{
			final ViewGroup vg = (ViewGroup) view;
			// The child count is read once per group, and each child is visited recursively, so
			// the whole subtree ends up with the same enabled state.
			for (int c = 0, count = vg.getChildCount(); c < count; ++c)
				setEnabledRecursive(vg.getChildAt(c), enabled);
		}
	}

	public static void setLongClickAction(final View target, final String action, final Fragment fragment)
	{
		target.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(final View clickedView)
			{
				// Returns true even when the view is disabled, so the long press is still consumed
				// and is not also treated as a normal click.
				if (PxButton.isViewDisabled(clickedView))
					return true;

				PxButton.pressButton(action, target, fragment);
				return true; // true = event consumed
			}
		});
	}

	public static void applyVisibility(final View view, final boolean isVisible)
	{
		final ViewParent parent = view.getParent();
		// The visibility change below is still applied when the view has no parent; only the
		// warning is added.
		if (parent == null)
			Logger.logWarning("Trying to call setVisible before the component has been added to the screen. This won't work on iOS");
		if (isVisible)
			view.setVisibility(View.VISIBLE);
		else
			view.setVisibility(View.GONE);

		// After the change, a linear-layout parent refreshes its dividers. A compound-widget frame
		// parent receives the same visibility, so the wrapper shows or hides together with its
		// content, recursing up through nested frames.
		if (parent instanceof PxLinearLayout)
			((PxLinearLayout) parent).updateDividersIfChanged();
		else if (parent instanceof CompoundWidgetFrame)
			applyVisibility((View) parent, isVisible);
	}
}
