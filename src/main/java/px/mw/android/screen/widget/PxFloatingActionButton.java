/*
 * Floating action button that turns a tap into a command string. The command comes from the
 * actionCommand attribute or setActionCommand and is stored as a view tag. On click it is logged
 * and passed to a ValueListener found from the view or the attached fragment. performClick catches
 * any Throwable from the click path, reports it and treats the click as handled.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.InteractionLogger;
import app.clinical.Screen;
import app.clinical.ValueListener;

public final class PxFloatingActionButton extends FloatingActionButton implements View.OnClickListener {

    private Fragment fragment = null;

    public PxFloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private PxFloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor preview neither the click listener nor the command attribute is set
        // up.
        if (!this.isInEditMode()) {
            this.setOnClickListener(this);
            this.initActionCommand(context, attrs);
        }
    }

    private void initActionCommand(Context context, AttributeSet attrs) {
        String actionCommand = ViewUtils.getStringAttribute(context, attrs, R.attr.actionCommand);
        this.setActionCommand(actionCommand);
    }

    private String getActionCommand() {
        return (String)this.getTag(R.integer.px_button_action_command);
    }
    /**
     * Stored as a view tag, like the command, rather than as a field.
     */
    private Integer getFragmentId() {
        return (Integer)this.getTag(R.integer.px_fragment_id);
    }
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View source) {
        // The lookup runs again on every click and is given the fragment from setFragment, which
        // stays null unless it has been set.
        ValueListener valueListener = ViewUtils.findAncestorOrFragment(source, ValueListener.class, true, this.fragment);
        String command = this.getActionCommand();
        InteractionLogger.logMessage(command);
        valueListener.onReceived(command);
    }

    @Override
    public boolean performClick() {
        try {
            return super.performClick();
        } catch (Throwable ex) {
            Screen.reportUncaughtException(ex, this, "performClick");
            // Returning true marks the click as handled even after an error.
            return true;
        }
    }

    public void setActionCommand(String actionCommand) {
        this.setTag(R.integer.px_button_action_command, actionCommand);
    }

    public void setFragmentId(Integer id) {
        this.setTag(R.integer.px_fragment_id, id);
    }
}
