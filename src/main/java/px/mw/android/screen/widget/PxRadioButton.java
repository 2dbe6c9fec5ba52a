/*
 * A radio button that carries an arbitrary data object and, when clicked, asks the nearest
 * enclosing PxRadioButtonGroup to save the current choice to its source. The constructors chain
 * down to the three-argument form, which registers the button as its own click listener.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatRadioButton;

import px.mw.android.aihealth.patient.chnlive.production.R;

import app.clinical.AppLogger;

public class PxRadioButton extends AppCompatRadioButton implements PxDataCheckable, View.OnClickListener {

	private Object data = null;


	public PxRadioButton(Context context) {
		this(context, null);
	}


	@Override
	public Object getData() {
		return data;
	}


	/**
	 * RadioButton's toggle only ever checks and never unchecks, so a repeat click leaves the
	 * button checked. The loop then walks up through the ancestors, not only the direct parent,
	 * and stops at the first PxRadioButtonGroup. With no such group the click is only reported and
	 * nothing is saved.
	 */
	@Override
	public void onClick(View v) {
		toggle();
		// push the data to the group if it's inside one.
		ViewParent parent = v.getParent();
		PxRadioButtonGroup group = null;
		while (group == null && parent != null) {
			if (parent instanceof PxRadioButtonGroup) {
				group = (PxRadioButtonGroup) parent;
			} else {
				parent = parent.getParent();
			}
		}
		if (group == null) {
			AppLogger.reportMessage("No PxRadioButtonGroup in the hierarchy. Cannot fire data changed.");
		} else {
			group.pushChoiceToSource();
		}
	}


	@Override
	public void setData(Object data) {
		this.data = data;
	}


	@Override
	public void setIconReference(int iconRes) {
		setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
	}


	/**
	 * Delegates to TextView's CharSequence setter; this String overload exists to satisfy
	 * PxDataCheckable.
	 */
	@Override
	public void setText(String text) {
		super.setText(text);
	}


	public PxRadioButton(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.PxRadioButtonStyle);
	}


	/**
	 * Covariant override of TextView's getText. Concatenating with "" turns any CharSequence into
	 * a String, while a null text stays null.
	 */
	@Override
	public String getText() {
		CharSequence text = super.getText();
		return text == null ? null : "" + text;
	}


	public PxRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOnClickListener(this);
	}

}
