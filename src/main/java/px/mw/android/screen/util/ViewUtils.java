package px.mw.android.screen.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import android.screen.arch.CompoundWidgetFrame;
import px.mw.android.screen.widget.PxDataConnectI;
import px.mw.android.screen.widget.PxPasswordField;
import px.mw.android.util.AppContextHelper;

import app.clinical.DataConnectComponent;
import app.clinical.DialogDismissListener;
import app.clinical.DialogHelper;
import app.clinical.ErrorField;
import app.clinical.ErrorReporter;
import app.clinical.FilterChangeListener;
import app.clinical.Lockable;
import app.clinical.Logger;
import app.clinical.ReflectionUtils;
import app.clinical.SmartList;
import app.clinical.StringUtils;
import app.clinical.ThreadUtils;

/**
 * Static helpers for view trees, dialogs, soft input and XML attributes. Most dialog and inflation
 * helpers resolve against PxApplication's current activity, so one must exist when they are
 * called.
 */
public final class ViewUtils {
	private static void applyListeners(View view, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
		if (listener != null) {
			view.setOnClickListener(listener);
		}
		if (longClickListener != null) {
			view.setOnLongClickListener(longClickListener);
		}
	}

	/**
	 * The view itself gets the listeners first, then every descendant at any depth, because
	 * findChildrenOfType recurses. A null listener leaves that kind of listener as it was rather
	 * than clearing it.
	 */
	public static void applyListenersRecursively(View view, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
		applyListeners(view, listener, longClickListener);
		if (view instanceof ViewGroup) {
			SmartList<View> allChildren = findChildrenOfType((ViewGroup) view, View.class);
			for (View child : allChildren) {
				applyListeners(child, listener, longClickListener);
			}
		}
	}

	/**
	 * Hidden views use GONE, so they also give up their layout space.
	 */
	public static void setVisibility(View view, boolean visible) {
		if (visible) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Walks up the parent chain and stops at the first ErrorField, so an outer ErrorField never
	 * sees the error when an inner one exists. Returns false once the chain reaches a parent that
	 * is not a View.
	 */
	public static boolean setErrorOnAncestor(View view, String error) {
		ViewParent parent = view.getParent();
		if (parent instanceof ErrorField) {
			ErrorField field = (ErrorField) parent;
			field.setErrorText(error);
			return true;
		} else if (parent instanceof View) {
			return setErrorOnAncestor((View) parent, error);
		}
		return false;
	}

	/**
	 * The drawable is mutated before tinting (see tintDrawable), so other views sharing the same
	 * resource keep their color. The image must already have a drawable.
	 */
	public static void tintImage(ImageView imageView, @ColorRes int colorTint) {
		Drawable drawable = imageView.getDrawable();
		drawable = tintDrawable(drawable, imageView, colorTint);

		imageView.setImageDrawable(drawable);
	}

	/**
	 * With no attributes nothing is set, so the component keeps whatever source property it had.
	 */
	public static void applySourceProperty(Context context, final AttributeSet attrs, DataConnectComponent component) {
		if (attrs != null) {
			component.setSourceProperty(getStringAttribute(context, attrs, R.attr.sourceProperty));
		}
	}

	public static void setTextById(View parent, int textViewId, CharSequence text) {
		TextView textView = (TextView) BaseActivity.findView(parent, textViewId);
		textView.setText(text);
	}

	@SuppressWarnings("SameParameterValue")
	public static void showErrorDialog(String tag, int titleId, int messageId, int studyId) {
		final Context context = PxApplication.getCurrentActivity();
		showDialog(tag, null, context.getString(titleId), context.getString(messageId), context.getString(studyId),
				-1L, null);
	}

	public static void showDialogWithButtons(String tag, int positiveButton, int negativeButton, int neutralButton, int titleId) {
		showDialogWithDuration(tag, positiveButton, negativeButton, neutralButton, titleId, -1L);
	}

	public static void showDialogWithDuration(String tag, int positiveButton, int negativeButton, int neutralButton, int titleId, long duration) {
		final Context context = PxApplication.getCurrentActivity();
		showDialog(tag, context.getString(positiveButton), context.getString(negativeButton), context.getString(neutralButton),
				context.getString(titleId), duration, null);
	}

	public static void showDialogWithListener(String tag, int text, int summary, int heading, DialogDismissListener listener) {
		final Context context = PxApplication.getCurrentActivity();
		showDialog(tag, null, context.getString(text), context.getString(summary),
				context.getString(heading), -1L, listener);
	}

	/**
	 * Show a dialog.
	 *
	 * @param tag Tag to identify the dialog being shown.
	 * @param positiveText Text to display on primary action button
	 * @param negativeText Text to display on secondary action button
	 * @param neutralText Text to display on tertiary action button
	 * @param heading Heading text.
	 * @param duration Desired duration of dialog in millis.
	 */
	public static void showDialog(String tag, String positiveText, String negativeText, String neutralText,
			String heading, long duration, DialogDismissListener listener) {
		showDialogFull(tag, positiveText, negativeText, neutralText, "", heading, duration, listener);
	}

	public static void showDialogFull(String tag, String positiveText, String negativeText, String neutralText, String optionNeutral,
			String heading, long duration, DialogDismissListener listener) {
		DialogHelper.showEventDialog(tag, positiveText, negativeText, neutralText, optionNeutral, heading, duration, listener);
	}

	/**
	 * A null message shows nothing. Instead, the current activity is told the tag was dismissed
	 * with the negative button, so code waiting on the dialog's result still gets one. This
	 * happens only while the activity is alive; otherwise nothing is reported.
	 */
	public static void showDialogOrDismiss(String message, String tag, String title) {
		// Without a message, report the dialog as dismissed instead of showing it.
		if (message == null) {
			final BaseActivity currentActivity = PxApplication.getCurrentActivity();
			if (currentActivity.getIsAlive()) {
				currentActivity.dialogDismissed(tag, DialogInterface.BUTTON_NEGATIVE);
			}
			return;
		}
		DialogHelper.showInfoDialog(tag, title, message);
	}

	public static void showErrorMessage(String error, String tag) {
		ViewUtils.showDialogOrDismiss(error, tag, AppContextHelper.getStringById(R.string.pxerrordialog_error_title));
	}

	public static void showInfoMessage(String infoMessage, String tag) {
		ViewUtils.showDialogOrDismiss(infoMessage, tag, AppContextHelper.getStringById(R.string.pxerrordialog_info_title));
	}

	public static void showSoftInput(Context context, View view) {
		final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Shows the soft input for the view after posting to it.
	 */
	public static void showSoftInputLater(Context context, View view) {
		// Posting defers the request to the view's message queue, which holds it until the view is
		// attached. The runnable then hands the actual call to a background thread through
		// ShowSoftInputPostRunnable.
		view.post(new ShowSoftInputRunnable(context, view));
	}

	/**
	 * Updates the message of the dialog with the given tag.
	 *
	 * @param tag Tag to identify the dialog.
	 * @param message Message to show.
	 */
	public static void showProgressDialog(FragmentManager fm, String tag, String message) {
		// The fragment manager is not used; only the message of the dialog with this tag is
		// replaced.
		DialogHelper.updateDialogMessage(tag, message);
	}

	/**
	 * Shows the message with the given string resource id.
	 *
	 * @param messageId Message id.
	 */
	public static void showMessage(int messageId) {
		showMessageWithFlags(messageId, 0);
	}

	/**
	 * Shows the message with the given string resource id.
	 *
	 * @param messageId Message id.
	 * @param flags int
	 */
	public static void showMessageWithFlags(int messageId, int flags) {
		// A resource that resolves to an empty string is reported and nothing is shown. An id with
		// no resource at all makes getString throw before the check.
		final String message = AppContextHelper.getAppContext().getString(messageId);
		if (StringUtils.isEmpty(message)) {
			ErrorReporter.reportMessage("Invalid message id " + messageId);
			return;
		}
		showToast(message, flags);
	}

	public static void showMessageText(String message) {
		showToast(message, 0);
	}

	/**
	 * The duration is forwarded as given; callers here pass 0 or Toast.LENGTH_LONG.
	 */
	private static void showToast(final String message, final int duration) {
		DialogHelper.showTimedDialog(message, duration);
	}

	public static void logAndShowMessage(String text) {
		Logger.log(text);
		ViewUtils.showMessageText(text);
	}

	public static void logWarningAndShow(String text) {
		Logger.logWarning(text);
		ViewUtils.showMessageText(text);
	}

	public static void showLongToast(String message) {
		showToast(message, Toast.LENGTH_LONG);
	}

	/**
	 * Margins are added to the current ones, not replaced. A start margin of 4 with 8 added twice
	 * ends at 20. Start and end use the relative setters, so they follow layout direction. If the
	 * parent gives plain LayoutParams, only a warning is logged.
	 */
	public static void addMargins(View stub, int startMargin, int topMargin, int endMargin, int bottomMargin) {
		final ViewGroup.LayoutParams layoutParams = stub.getLayoutParams();

		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
			marginLayoutParams.setMarginStart(marginLayoutParams.getMarginStart() + startMargin);
			marginLayoutParams.topMargin += topMargin;
			marginLayoutParams.setMarginEnd(marginLayoutParams.getMarginEnd() + endMargin);
			marginLayoutParams.bottomMargin += bottomMargin;

			// Setting the params again requests a layout pass; changing the fields alone would
			// not.
			stub.setLayoutParams(marginLayoutParams);
		} else {
			Logger.logWarning("Trying to add margins, but my layout params don't have margins. " + layoutParams);
		}
	}

	@NonNull
	private static Drawable tintDrawable(Drawable drawable, View view, @ColorRes int colorTint) {
		final Context context = view.getContext();
		drawable = drawable.mutate();
		drawable.setTint(ContextCompat.getColor(context, colorTint));

		return drawable;
	}

	/**
	 * Clears the view and all of its children recursively
	 *
	 * @param view the view to clear
	 */
	public static void clearComponents(View view) {
		// A null child is skipped. The view itself is cleared before its children, and views that
		// are not PxDataConnectI are only walked through.
		if (view == null) {
			return;
		}
		if (view instanceof PxDataConnectI) {
			((PxDataConnectI) view).clear();
		}
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int childcount = vg.getChildCount();
			for (int i = 0; i < childcount; i++) {
				clearComponents(vg.getChildAt(i));
			}
		}
	}

	/**
	 * Update all Px components under this one.
	 *
	 * @param view to check along with children
	 */
	public static void updateComponents(View view) {
		if (view == null) {
			return;
		}

		// Parents load before their children. On failure, the source property and the source
		// object's class are logged and the same exception is rethrown, so one failing component
		// ends the rest of the walk.
		if (view instanceof DataConnectComponent) {
			try {
				((DataConnectComponent) view).loadChoiceFromSource();
			} catch (RuntimeException e) {
				DataConnectComponent dcif = (DataConnectComponent) view;
				String sourceProperty = dcif.getSourceProperty();
				Object sourceObject = dcif.getSourceObject();
				Class<?> sosc = ReflectionUtils.classOf(sourceObject);
				Logger.logAll("Exception calling updateComponentFromSourceData on ", view.getClass(), " with sourceProperty [",
						sourceProperty, "] and sourceObject of type [", sosc, "]");
				throw e;
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup container = (ViewGroup) view;
			final int childCount = container.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = container.getChildAt(i);
				updateComponents(child);
			}
		}
	}

	/**
	 * A null fragment manager is only logged, because the posted runnable never uses it. The work
	 * runs later through the current activity's invokeLater, not at once.
	 */
	public static void dismissProgressDialog(FragmentManager fm, String tag) {
		if (fm == null) {
			Logger.logWarning("Trying to dismiss progress dialog with a null fragment manager. Tag [" + tag + "]");
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				DialogHelper.showMessage(tag);
			}
		};
		PxApplication.getCurrentActivity().invokeLater(runnable);
	}

	/**
	 * Find the ancestor of the supplied view, or the view itself, that is the specified class.
	 * @param view View to start from.
	 * @param ancestorClass Class of the ancestor you want to find.
	 * @param <E> Type of the ancestor you want to find.
	 * @return Ancestor you want. Null if you can't find it.
	 */
	public static <E> E findAncestor(View view, final Class<? extends E> ancestorClass) {
		return findAncestorOrSelf(view, ancestorClass, /* orSelf */ true);
	}

	public static <E> E findAncestorOrSelf(View view, final Class<? extends E> ancestorClass, boolean orSelf) {
		return findAncestorOrFragment(view, ancestorClass, orSelf, /* fragmentToCheck */ null);
	}

	/**
	 * Find the ancestor of the supplied view, or the view itself, that is the specified class.
	 * This will look at the view's fragment ID tag first and try to find the fragment to find the ancestor.
	 * It will use the specified fragment if it can't find it.
	 * @param view View to start from.
	 * @param ancestorClass Class of the ancestor you want to find.
	 * @param orSelf If true, can return the actual view if the view is an ancestor requested.
	 * @param fragmentToCheck if non-null, specify a fragment to check.
	 * @param <E> Type of the ancestor you want to find.
	 * @return Ancestor you want. Null if you can't find it.
	 */
	public static <E> E findAncestorOrFragment(View view, final Class<? extends E> ancestorClass, boolean orSelf, Fragment fragmentToCheck) {
		// The activity is cast to BaseActivity without a check and is used to look up tagged
		// fragments, so a view carrying a fragment id must belong to a BaseActivity.
		Activity activity = findActivity(view.getContext());
		BaseActivity baseActivity = (BaseActivity) activity;
		// next starts as the View and becomes a plain ViewParent once the chain leaves views. Both
		// have getParent, so the loop ends when the chain runs out.
		Object next = view;
		while (next != null) {
			if (orSelf || (next != view)) {
				if (ancestorClass.isInstance(next)) {
					@SuppressWarnings("unchecked")
					final E e = (E) next;
					return e;
				}
			}
			if (next instanceof View) {
				View nextAsView = (View) next;
				// Try to find a fragment...
				Integer fragmentId = (Integer) nextAsView.getTag(R.integer.px_fragment_id);
				// A view tagged with a fragment id makes that fragment a candidate, checked right
				// after the view and before the view's parent. When the activity has no fragment
				// with that id, fragmentToCheck is tried in its place.
				if (fragmentId != null) {
					Object fragment;
					@SuppressWarnings("WrapperTypeMayBePrimitive") int fragmentIdNonNull = fragmentId;
					fragment = baseActivity.getFragmentManager().findFragmentById(fragmentIdNonNull);
					if (fragment == null && fragmentToCheck != null) {
						fragment = fragmentToCheck;
					}
					if (ancestorClass.isInstance(fragment)) {
						//noinspection unchecked
						return (E) fragment;
					}
				}
				next = nextAsView.getParent();
			} else {
				next = ((ViewParent) next).getParent();
			}
		}
		// When nothing on the chain matches, the activity itself is the last candidate.
		return ancestorClass.isInstance(baseActivity) ? (E) baseActivity : null;
	}

	/**
	 * Look thru the specified view group, recursively including child view groups,
	 * and find al children (or nested children) of the specified childClass type.
	 * @param viewGroup to check.
	 * @param childClass Class representing the type of child you are interested in.
	 * @param <T> Same as childClass.
	 * @return Resultant child instances.
	 */
	public static <T> SmartList<T> findChildrenOfType(ViewGroup viewGroup, final Class<T> childClass) {
		// Depth-first and pre-order: each child is added before its own descendants, so the list
		// follows tree order. The starting group itself is never included.
		SmartList<T> resultant = new SmartList<>();
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			final View child = viewGroup.getChildAt(i);
			if (childClass.isInstance(child)) {
				resultant.add((T) child);
			}
			if (child instanceof ViewGroup) {
				final SmartList<T> nested = findChildrenOfType((ViewGroup) child, childClass);
				resultant.addAll(nested);
			}
		}
		return resultant;
	}

	/**
	 * Unwraps ContextWrapper layers, as in themed contexts, until an Activity turns up. Returns
	 * null for the application context or any chain without an activity.
	 */
	public static Activity findActivity(Context context) {
		if (context instanceof Activity) {
			return (Activity)context;
		}
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity)context;
			}
			context = ((ContextWrapper)context).getBaseContext();
		}
		return null;
	}

	/**
	 * Attributes are found by entry name in the res-auto namespace, so only app-defined attributes
	 * match; android: attributes do not.
	 */
	public static boolean getBooleanAttribute(Context context, final AttributeSet attrs, int attributeId, boolean defaultVal) {
		if (attrs == null) {
			return defaultVal;
		}
		return attrs.getAttributeBooleanValue(RES_AUTO_NAMESPACE, getResourceName(context, attributeId), defaultVal);
	}

	/**
	 * Return the specified context if it's non-null, or the current activity if that's non-null (or application, as a last resort)
	 * @param context to return if it's non-null.
	 * @return see above.
	 */
	public static Context getContextOrDefault(Context context) {
		if (context != null) {
			return context;
		}
		final Context activityContext = PxApplication.getCurrentActivity();
		return (activityContext != null) ? activityContext : PxApplication.getInstance();
	}

	/**
	 * An id with no resource entry, such as NO_ID on a view built in code, returns the placeholder
	 * instead of throwing.
	 */
	public static String getWidgetName(View view) {
		final Resources resources = PxApplication.getInstance().getResources();
		final int id = view.getId();
		try {
			return resources.getResourceEntryName(id);
		} catch (Resources.NotFoundException e) {
			// No resource entry for this id, so return a placeholder.
			return "<no id for widget - core widget?>";
		}
	}

	/**
	 * Return a rectangle in the coordinate space of the specified group that represents the whole of 'that' view, in the context of the
	 * group - so bounds that are relative to top-left of group.
	 *
	 * @param group to take coordinates relative to.
	 * @param that view to get the rectangle for.
	 * @return a rectangle like {@link View#getDrawingRect}, but relative to the specified group.
	 */
	public static Rect getRectInGroup(ViewGroup group, View that) {
		Rect r = new Rect();
		that.getDrawingRect(r);
		group.offsetDescendantRectToMyCoords(that, r);
		return r;
	}

	private static final String RES_AUTO_NAMESPACE = "http://schemas.android.com/apk/res-auto";

	private static String getResourceName(Context context, int attributeId) {
		Resources resources = context.getResources();
		return resources.getResourceEntryName(attributeId);
	}

	public static int getIntAttribute(Context context, AttributeSet attrs, int intAttributeId) {
		// -1 is returned when attrs is null or the attribute is absent.
		return getIntAttributeOrDefault(context, attrs, intAttributeId, -1);
	}

	public static int getIntAttributeOrDefault(Context context, AttributeSet attrs, int intAttributeId, int defaultResult) {
		if (attrs == null) {
			return defaultResult;
		}
		return attrs.getAttributeResourceValue(RES_AUTO_NAMESPACE, getResourceName(context, intAttributeId), defaultResult);
	}

	public static String getStringAttribute(Context context, final AttributeSet attrs, int stringAttributeId) {
		// attrs must not be null here, unlike the other getters; applySourceProperty checks before
		// calling. An absent attribute gives null.
		return attrs.getAttributeValue(RES_AUTO_NAMESPACE, getResourceName(context, stringAttributeId));
	}

	public static void hideSoftInput(Context context, View v) {
		// A null view does nothing.
		if (v != null) {
			final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public static void hideKeyboard(BaseActivity baseActivity) {
		// Hides the keyboard for whatever has focus now; with no focused view nothing happens.
		hideSoftInput(baseActivity, baseActivity.getCurrentFocus());
	}

	/**
	 * Focus is read when the task runs, not at call time, so the keyboard stays up if an input
	 * component has gained focus in the meantime. The context must lead to an activity.
	 */
	public static void hideKeyboardLater(final Context context, final View view) {
		ThreadUtils.executeInBackground(new Runnable() {
			@Override
			public void run() {
				final Activity activity = ViewUtils.findActivity(context);
				final View currentFocus = activity.getCurrentFocus();
				if ((currentFocus instanceof DataConnectComponent) || (currentFocus instanceof PxPasswordField)) {
					// An input field has focus...keep focus and keyboard
					return;
				}

				hideSoftInput(context, view);
			}
		});
	}

	public static <T extends View> T inflateView(int layout, ViewGroup parent) {
		// The parent supplies layout params but the view is not attached; the caller adds it. The
		// current activity's inflater is used, so that activity's theme applies.
		return inflateViewWithAttach(layout, parent, /* attachToRoot */ false);
	}

	public static <T extends View> T inflateViewWithAttach(int layout, ViewGroup parent, boolean attachToRoot) {
		Activity activity = PxApplication.getCurrentActivity();
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//noinspection unchecked
		return (T) inflater.inflate(layout, parent, attachToRoot);
	}

	/**
	 * Scrolls so the view's top-left meets the top-left of the nearest enclosing ScrollView. Views
	 * not inside one are left alone.
	 */
	public static void scrollToView(View view) {
		final ScrollView scrollView = findAncestor(view, ScrollView.class);

		if (scrollView != null) {
			final Rect rectInGroup = ViewUtils.getRectInGroup(scrollView, view);
			scrollView.smoothScrollTo(rectInGroup.left, rectInGroup.top);
		}
	}

	/**
	 * The view must already have a background.
	 */
	public static void setBackgroundTinted(View v, @ColorRes int colorTint) {
		v.setBackground(tintDrawable(v.getBackground(), v, colorTint));
	}

	/**
	 * Recursively set reference OnClickListener to all view's successors, including primary view itself
	 * @param v 	- primary view group
	 * @param ocl 	- onClickListener
	 */
	public static void setClickListeners(View v, View.OnClickListener ocl){
		v.setOnClickListener(ocl);
		if(v instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) v;
			SmartList<View> allChildren = findChildrenOfType(viewGroup, View.class);
			for(View view : allChildren){
				view.setOnClickListener(ocl);
			}
		}
	}

	/**
	 * The id appears only in the report message; the view is not looked up by it.
	 */
	public static void setDataChangeListener(int id, FilterChangeListener listener, boolean add, View view) {
		if (view instanceof PxDataConnectI) {
			final DataConnectComponent connect = (PxDataConnectI) view;
			if (add) {
				connect.addDataListener(listener);
			} else {
				connect.removeDataListener(listener);
			}
		} else {
			ErrorReporter.reportMessage("Cannot " + (!add ? "remove" : "add") + " datachange listener. View  with " + id + " is not a PxDataConnectI. View is "
					+ view);
		}
	}

	/**
	 * A null or non-visible group counts as valid, whatever it holds. Only enabled Lockable
	 * children count, and such a child is valid when isLocked returns true. CompoundWidgetFrame
	 * groups are checked themselves but not descended into. Recursion continues after a failure,
	 * so every branch is visited.
	 */
	public static boolean areChildrenValid(final ViewGroup viewGroup) {
		boolean allValid = true;
		if (viewGroup == null) {
			return allValid;
		}
		if (viewGroup.getVisibility() != View.VISIBLE) {
			return allValid;
		}
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof Lockable && child.isEnabled()) {
				final boolean childValid = ((Lockable) child).isLocked();
				// Once false, allValid stays false.
				if (allValid) {
					allValid = childValid;
				}
			}
			if (child instanceof ViewGroup && !(child instanceof CompoundWidgetFrame)) {
				allValid = areChildrenValid((ViewGroup) child) && allValid;
			}
		}
		return allValid;
	}
}
