package px.mw.android.screen.prefs;

import android.content.Intent;

/**
 * A preference that starts the activity of its intent when clicked.
 */
public final class PxPreferenceChangeActivityWithIntent extends PxAbstractAndroidClickablePreference
{
    private Intent intent;
    
    @Override
    protected void onClick()
    {
        // Mark the intent with the start activity flag.
        this.intent = this.getIntent();
        this.intent.putExtra("TPP_START_ACTIVITY_FLAG", true);
        
        // The extra is put on the same intent object on every click, so it stays set on that
        // intent afterwards.
        this.getContext().startActivity(this.intent);
    }
}
