/*
 * Gives clickable preferences the stateful-preference contract: saveState and restoreState hand
 * off to the framework's own instance-state methods, and refreshState does nothing, so subclasses
 * supply only their click behaviour.
 */
package px.mw.android.screen.prefs;

import android.content.Context;
import android.os.Parcelable;

import androidx.preference.Preference;

public abstract class PxAbstractAndroidClickablePreference extends Preference
    implements PxStatefulPreference
{
    protected PxAbstractAndroidClickablePreference()
    {
        super(null);
    }

    /**
     * The title is read from the string resource titleId.
     */
    protected PxAbstractAndroidClickablePreference(Context context, int titleId)
    {
        super(context);
        // The int overload looks up the string resource through the context passed to super, so
        // this constructor needs a non-null context.
        setTitle(titleId);
    }
    
    @Override
    public void restoreState(Parcelable savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Parcelable saveState()
    {
        return super.onSaveInstanceState();
    }
    
    /**
     * A clickable preference shows no stored value, so there is nothing to re-read.
     */
    @Override
    public void refreshState()
    {
        // Do nothing by default.
    }
}
