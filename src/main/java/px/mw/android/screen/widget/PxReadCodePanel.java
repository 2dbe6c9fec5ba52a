/*
 * Shows a ReadCode's code, description and QOF flag in child views looked up by id, and passes a
 * SelectCode button string to a parent ReadCodeBrowser. setReadCode only stores the code, so
 * refresh must be called afterwards to update the text views. The layout must supply the three
 * child ids, and setParentBrowser must run before a SelectCode string arrives.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;

import tpp.ActionListener;
import tpp.Analytics;
import tpp.ReadCode;

/**
 * A panel that shows the code and description of a Read Code, with the QOF flag where set.
 */
public final class PxReadCodePanel extends RelativeLayout implements ActionListener {

	/**
	 * The code shown.
	 */
	private ReadCode readCode = ReadCode.forCode("");

	/**
	 * The browser that this panel shows in.
	 */
	private ReadCodeBrowser parentBrowser = null;

	// ------------------------------------------------------------------------------------------
	// Standard constructor stuff
	// ------------------------------------------------------------------------------------------

	public PxReadCodePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// ------------------------------------------------------------------------------------------
	// Render method
	// ------------------------------------------------------------------------------------------

	/** Manually refresh this panel */
	public void refresh() {
		PxTextView tvFlags = findViewById(R.id.pxreadcodepanel_flags);
		if (readCode.isQof()) {
			tvFlags.setText(R.string.pxreadcodepanel_qof);
			tvFlags.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the flag's space in the layout, so the other views
			// keep their places.
			tvFlags.setVisibility(View.INVISIBLE);
		}
		( (PxTextView) findViewById(R.id.pxreadcodepanel_code) ).setText(readCode.getCode());
		( (PxTextView) findViewById(R.id.pxreadcodepanel_description) ).setText(readCode.getDescription());
	}

	// ------------------------------------------------------------------------------------------
	// Listener stuff
	// ------------------------------------------------------------------------------------------

	@Override
	public void onButtonClicked(String buttonString) {
		// ShowTree is accepted without action, so it does not fall through to the warning.
		if (buttonString.equals("ShowTree")) {
			// Nothing to do here
		} else if (buttonString.equals("SelectCode")) {
			// The browser gets the stored code, which may not yet be drawn if refresh was not
			// called.
			parentBrowser.selectCode(readCode);
		} else {
			// Any other string is only logged as a warning and changes nothing.
			Analytics.warn("Unrecognised buttonString [" + buttonString + "]");
		}
	}

	// ------------------------------------------------------------------------------------------
	// Getters and setters
	// ------------------------------------------------------------------------------------------

	public ReadCode getReadCode() {
		return readCode;
	}

	/**
	 * Only stores the code; the views change on the next refresh.
	 */
	public void setReadCode(ReadCode readCode) {
		this.readCode = readCode;
	}

	public ReadCodeBrowser getParentBrowser() {
		return parentBrowser;
	}

	public void setParentBrowser(ReadCodeBrowser parentBrowser) {
		this.parentBrowser = parentBrowser;
	}

}
