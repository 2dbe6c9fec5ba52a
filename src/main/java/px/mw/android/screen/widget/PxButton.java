/*
 * Material button that turns clicks into string commands and sends each one to the nearest
 * ValueListener, found among the view's ancestors or in the fragment stored on the button. The
 * command is kept in a view tag set from the actionCommand XML attribute; when that tag is empty,
 * the button text is used. A process-wide counter together with BaseActivity.isButtonsDisabled
 * blocks every press while either is set. Validation errors go to a PxErrorTextLayout parent when
 * there is one. Saved state is a Bundle that carries the superclass state and the error text.
 */
package px.mw.android.screen.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.R;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import px.and.utils.views.PxErrorTextLayout;
import px.mw.android.screen.BaseActivity;
import android.screen.arch.PxAppFragment;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.ErrorField;
import app.clinical.StringUtils;
import app.clinical.ValueListener;
import app.clinical.InteractionLogger;
import app.clinical.Logger;

@SuppressWarnings("unused")
public class PxButton extends MaterialButton implements View.OnClickListener, ErrorField {
	/**
	 * Shared by every PxButton and checked on every press; any value above zero blocks all
	 * presses, so each incrementDisabledCount call needs a matching decrementDisabledCount.
	 */
	private static final AtomicInteger buttonsDisabledCount = new AtomicInteger(0);
	private Fragment fragment = null;

	public PxButton(Context context, AttributeSet attrs) {
		// Uses the buttonStyle attribute from the androidx.preference R as the default style.
		this(context, attrs, R.attr.buttonStyle);
	}

	public PxButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// In the layout editor neither the click listener nor the action command is set up.
		if (!isInEditMode()) {
			setOnClickListener(this);
			loadActionCommand(context, attrs);
		}
	}

	private void loadActionCommand(Context context, AttributeSet attrs) {
		if (attrs != null)
			setActionCommand(ViewUtils.getStringAttribute(context, attrs, px.mw.android.aihealth.patient.chnlive.production.R.attr.actionCommand));
	}

	/**
	 * Does nothing unless the fragment implements ValueListener. Otherwise it walks the view tree
	 * (which must be a ViewGroup) and hands the fragment to every PxButton and
	 * PxFloatingActionButton, so pressButton can fall back to it as the handler.
	 */
	public static void setFragmentForButtons(Fragment fragment, View view) {
		if (fragment instanceof ValueListener) {
			ArrayList<PxButton> pxButtons = ViewUtils.findChildrenOfType((ViewGroup) view, PxButton.class);

			for (int i = 0; i < pxButtons.size(); i++) {
				PxButton pxButton = pxButtons.get(i);
				pxButton.setFragment(fragment);
			}

			ArrayList<PxFloatingActionButton> fabButtons = ViewUtils.findChildrenOfType((ViewGroup) view, PxFloatingActionButton.class);

			for (int i = 0; i < fabButtons.size(); i++) {
				PxFloatingActionButton fab = fabButtons.get(i);
				fab.setFragment(fragment);
			}
		}
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public static int getButtonsDisabledCount() {
		return buttonsDisabledCount.get();
	}

	public static void decrementDisabledCount() {
		// The count never goes below zero; an extra decrement logs a warning and leaves it at 0.
		if (getButtonsDisabledCount() == 0) {
			Logger.logWarning("Trying to decrement buttonsDisabledCount but it is already 0");
			return;
		}
		buttonsDisabledCount.decrementAndGet();
	}

	public static void pressButton(String actionCommand, View sender, Fragment currentFragment) {
		// A blocked press is dropped before lookup, logging or dispatch, so nothing is recorded;
		// for example, a count of 1 silently swallows the press.
		if (isViewDisabled(sender)) return;

		ValueListener buttonListener = ViewUtils.findAncestorOrFragment(sender, ValueListener.class, true, currentFragment);
		// App fragments log the button press themselves.
		if (!(buttonListener instanceof PxAppFragment)) InteractionLogger.logMessage(actionCommand);

		if (buttonListener != null) buttonListener.onReceived(actionCommand);
		else
			Logger.logWarning("Trying to press button [" + actionCommand + "], but I have no button press handler. Current button: " + ViewUtils.getWidgetName(sender));
	}

	public static void incrementDisabledCount() {
		buttonsDisabledCount.incrementAndGet();
	}

	/**
	 * For an activity that is not a BaseActivity, only the counter decides. For example, a count
	 * of 0 on a plain Activity means presses go through.
	 */
	public static boolean isActivityDisabled(Activity activity) {
		boolean wasBaseDisabled = false;

		if (activity instanceof BaseActivity) {
			wasBaseDisabled = ((BaseActivity) activity).isButtonsDisabled();
		}

		// Both activity status and and button status. If either all buttons are
		// disabled, or if the activity is disabled, buttons are disabled.
		return wasBaseDisabled || buttonsDisabledCount.get() != 0;
	}

	public static boolean isViewDisabled(View view) {
		// A null view counts as enabled.
		if (view == null) return false;
		return isActivityDisabled(ViewUtils.findActivity(view.getContext()));
	}

	protected String getActionCommand() {
		String actionCommand = (String) getTag(px.mw.android.aihealth.patient.chnlive.production.R.integer.px_button_action_command);
		// With no actionCommand attribute, a button labelled "Save" sends "Save", so handlers that
		// compare against label strings depend on this fallback.
		return !StringUtils.isEmpty(actionCommand) ? actionCommand : getText().toString();
	}

	@Override
	public CharSequence getError() {
		// Reads the error from the PxErrorTextLayout parent when present, so onSaveInstanceState
		// captures the error that is actually shown.
		ViewParent parent = getParent();
		if (parent instanceof PxErrorTextLayout) {
			return ((PxErrorTextLayout) parent).getErrorText();
		} else {
			return super.getError();
		}
	}

	@Override
	public void onClick(View view) {
		pressButton(getActionCommand(), view, fragment);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Expects the Bundle built by onSaveInstanceState, with the keys SuperState and
		// ValidationError.
		Bundle b = (Bundle) state;
		super.onRestoreInstanceState(b.getParcelable("SuperState"));
		setError(b.getCharSequence("ValidationError"));
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable state = super.onSaveInstanceState();
		Bundle b = new Bundle();
		b.putParcelable("SuperState", state);
		b.putCharSequence("ValidationError", getError());
		return b;
	}

	public void setActionCommand(String actionCommand) {
		setTag(px.mw.android.aihealth.patient.chnlive.production.R.integer.px_button_action_command, actionCommand);
	}

	public void setBackgroundTintFromResource(int id) {
		// Applies one colour to every state, so pressed and disabled states get no separate tint.
		ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(getResources().getColor(id)));
	}

	@Override
	public void setError(CharSequence error, Drawable icon) {
		// When an ancestor accepts the error, the button does not show it itself.
		if (ViewUtils.setErrorOnAncestor(this, StringUtils.asString(error))) return;
		super.setError(error, icon);
	}

	@Override
	public void setErrorText(String errorText) {
		if (ViewUtils.setErrorOnAncestor((View) this, errorText)) return;

		setError(errorText);
		// A non-null error is also shown as message text; null only clears the error.
		if (errorText != null) ViewUtils.showMessageText(errorText);
	}

	public void setImageOnStart(int drawable) {
		setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, 0, 0, 0);
	}

	public void setText(String text) {
		setText((CharSequence) text);
	}
}
