/*
 * Button whose look is picked by an Emphasis level, mapped to a theme style attribute that is
 * passed as the default style at construction. Its action command falls back to the visible text
 * when no command tag is set.
 */
package android.screen.arch;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.preference.R;

import px.mw.android.screen.widget.PxButton;

import app.clinical.Logger;
import app.clinical.StringUtils;
import app.clinical.TextDisplayable;

@SuppressLint("ViewConstructor")
public class EmphasisButton extends PxButton implements TextDisplayable {

    public EmphasisButton(Context context, Emphasis emphasis) {
        super(context, null, resolveStyle(emphasis));
    }

    /**
     * High emphasis uses the buttonStyle attribute from the androidx.preference R class, while
     * medium and low emphasis use the app's own attributes.
     */
    public static int resolveStyle(Emphasis emphasis) {
        switch(emphasis) {
            case HIGH_EMPHASIS:
                return R.attr.buttonStyle;
            case MEDIUM_EMPHASIS:
                return px.mw.android.aihealth.patient.chnlive.production.R.attr.PxButtonMediumEmphasisStyle;
            case LOW_EMPHASIS:
                return px.mw.android.aihealth.patient.chnlive.production.R.attr.PxButtonLowEmphasisStyle;
        }

        // This is only reached for an Emphasis value the switch does not list, and
        // materialButtonStyle is then used.
        Logger.logWarning("Unepected style: " + emphasis.name());
        return px.mw.android.aihealth.patient.chnlive.production.R.attr.materialButtonStyle;
    }

    @Override
    public String getActionCommand() {

        // The command is stored as a view tag keyed by a resource id; an unset or empty tag falls
        // through to the text.
        String result = (String)getTag(px.mw.android.aihealth.patient.chnlive.production.R.integer.px_button_action_command);

        if(!StringUtils.isEmpty(result)) {
            return result;
        }

        // The text depends on the display language, so this fallback is only a last resort.
        result = String.valueOf(getText());
        Logger.logWarning("Trying to get action command but it isn't set. Using text instead, but this won't work when the app runs in a different language. Text: " + result);
        return result;
    }

    @Override
    public boolean getPxEnabled() {
        return ViewUtils.isViewEnabled(this);
    }

    @Override
    public boolean getVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setActionCommand(String newActionCommand) {
        super.setActionCommand(newActionCommand);
    }

    @Override
    public void setMaxLineNumber(int maxLineNumber) {

        // For example, 0 becomes Integer.MAX_VALUE lines, so the text wraps without limit; any
        // other value is passed on as it is.
        if(maxLineNumber == 0) {
            // 0 means no limit
            setMaxLines(Integer.MAX_VALUE);
            return;
        }

        setMaxLines(maxLineNumber);
    }

    @Override
    public void setPxEnabled(boolean newPxEnabled) {
        ViewUtils.setEnabledRecursive(this, newPxEnabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.applyVisibility(this, visible);
    }

}
