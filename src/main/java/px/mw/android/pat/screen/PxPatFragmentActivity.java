/*
 * Hosts a single fragment whose class arrives in the launching intent. On first creation it
 * instantiates that class, lets an optional Consumer from the intent configure it, places it in
 * the default container and shows its title in the action bar. On recreation no fragment is built
 * here. Only the title saved in onSaveInstanceState is restored.
 */
package px.mw.android.pat.screen;

import android.os.Bundle;

import androidx.annotation.NonNull;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PxBaseFragment;
import px.mw.android.util.AppContextHelper;

import app.clinical.Consumer;
import app.clinical.Logger;

public final class PxPatFragmentActivity<T extends PxBaseFragment> extends PatientScreenBase
{    
    protected T getFragmentFromIntent()
    {
        Class<T> type = (Class<T>) getIntent().getSerializableExtra(INTENT_EXTRA_CLASS);
        try
        {
            // newInstance needs a public no-argument constructor. If construction fails, or the
            // extra is missing so type is null, the error is logged, back is pressed and null is
            // returned.
            return type.newInstance();
        }
        catch (Throwable err)
        {
            Logger.log("Error instantiating fragment [" + type + "]");
            Logger.logError(err);
            super.onBackPressed();
            return null;
        }
    }
    
    @Override
    public void onCreateImpl(Bundle inSavedInstanceState)
    {
        CharSequence title = "";
        if (inSavedInstanceState == null)
        {
            T fragment = getFragmentFromIntent();
            // The setup Consumer runs before the fragment is attached, so it can set fields or
            // arguments on the fresh instance.
            Consumer setup = (Consumer) AppContextHelper.getIntentValue(INTENT_EXTRA_SETUP, getIntent());
            if (setup != null)
                setup.accept(fragment);
            replaceFragmentUsingDefaultContainer(fragment, false);
            title = fragment.getTitle();
        }
        else
        {
            // Falls back to an empty title when none was saved.
            title = inSavedInstanceState.getCharSequence(INTENT_EXTRA_TITLE, "");
        }

        getSupportActionBar().setTitle(title);
    }
    
    @Override
    protected void onSaveInstanceState(@NonNull Bundle inOutState)
    {
        // Save the current title for future.
        CharSequence title = getSupportActionBar().getTitle();
        super.onSaveInstanceState(inOutState);
        // Stored under the same key that onCreateImpl reads back when the activity is recreated.
        inOutState.putCharSequence(INTENT_EXTRA_TITLE, title);
    }

    @Override
    public int getDefaultFragmentContainer()
    {
        return R.id.pxpatfragmentactivity_content;
    }
    
    @Override
    public int getLayoutResourceId()
    {
        return R.layout.pxpatfragmentactivity;
    }

    /**
     * A launcher must put the fragment Class under INTENT_EXTRA_CLASS and may put a Consumer under
     * INTENT_EXTRA_SETUP.
     */
    private static final String INTENT_EXTRA_CLASS = "px.mw.android.PxPatFragmentActivity.INTENT_EXTRA_CLASS";
    private static final String INTENT_EXTRA_SETUP = "px.mw.android.PxPatFragmentActivity.INTENT_EXTRA_SETUP";
    private static final String INTENT_EXTRA_TITLE = "px.mw.android.PxPatFragmentActivity.INTENT_EXTRA_TITLE";
}
