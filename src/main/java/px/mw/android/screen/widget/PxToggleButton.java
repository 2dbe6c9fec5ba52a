/*
 * A toggle button used as one radio-like option in a PxRadioButtonGroup: it carries a data object,
 * and clicking it checks it, unchecks its checked sibling toggles, and then asks the group to save
 * the choice. performClick ignores clicks on an already checked button, so a selection can only
 * move to another button and never be cleared by clicking.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ToggleButton;

import px.mw.android.aihealth.patient.chnlive.production.R;

import app.clinical.AppLogger;

public class PxToggleButton extends ToggleButton implements PxDataCheckable, View.OnClickListener {


	private Object data = null;

	public PxToggleButton(Context context) {
		this(context, null);
	}


	@Override
	public Object getData() {
		return data;
	}


	/**
	 * By the time this runs, ToggleButton's click handling has already toggled this button on. The
	 * search walks up through all ancestors to find the group.
	 */
	@Override
	public void onClick(View v) {
		// this button behaves like a radio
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
			// check the clicked button and uncheck the other ones in the group.
			int count = group.getChildCount();
			// Only direct children of the group that are PxToggleButton instances are checked or
			// unchecked here.
			for (int i = 0 ; i < count ; i++) {
				View childView = group.getChildAt(i);
				if (childView instanceof PxToggleButton) {
					PxToggleButton toggle = (PxToggleButton) childView;
					if (toggle.equals(v)) {
						group.check(toggle.getId());
					} else if (toggle.isChecked()) {
						toggle.toggle();
					}
				}
			}
			group.pushChoiceToSource(); // after having checked all buttons to their correct state.
		}
	}


	/**
	 * A checked button consumes the click without toggling or calling onClick, which keeps the
	 * group from ending up with nothing selected.
	 */
	@Override
	public boolean performClick() {
		if (isChecked()) {
			return true;			
		}
		return super.performClick();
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
	 * Setting the on and off texts too keeps the label unchanged whichever state the button is in.
	 */
	@Override
	public void setText(String text) {
		setTextOn(text);
		setTextOff(text);
		super.setText(text);
	}


	public PxToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.PxToggleButtonStyle);
	}


	@Override
	public String getText() {
		return (String) super.getText();
	}


	/**
	 * Registering itself as click listener is what gives the button its radio behaviour; the two
	 * shorter constructors default to the PxToggleButtonStyle attribute.
	 */
	public PxToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOnClickListener(this);
	}

}
