/*
 * Hosts a template form in a fragment and marks the matching task viewed and complete when it is
 * saved. initialise resolves the template and the optional completion and cancel callbacks from
 * the intent. It adds the template fragment only on a fresh start, or shows a no-template message.
 * The BaseFormActivity hooks hasForm, hasUnsavedChanges and saveForm all work through the fragment
 * in the placeholder. Back either returns to the drawer or finishes and runs the cancel callback.
 */
package px.mw.android.pat.screen;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.record.BaseFormActivity;
import px.mw.android.screen.patientRecord.template.PxTemplateFragment;
import px.mw.android.util.BundleStore;

import tpp.PatientSession;
import tpp.Task;
import tpp.Template;

public final class PxSPatTemplateActivity extends BaseFormActivity
{
    @Override public void initialise( Bundle a_bundle )
    {
        Intent intent = getIntent();

        String template_id = intent.getStringExtra( "px.mw.android.pat_template_activity.TEMPLATE_UNIQUE_ID" );
        // A null template is handled below by showing the no-template message instead of a
        // fragment.
        Template template = Template.find( template_id, 0 );
        // The callbacks are read on every creation, including recreation, so the fields are
        // restored even though the fragment is not re-added.
        completionRunnable = (Runnable) BundleStore.readExtra( "px.mw.android.pat_template_activity.RUNNABLE_ON_COMPLETION", intent );
        cancelRunnable = (Runnable) BundleStore.readExtra( "px.mw.android.pat_template_activity.RUNNABLE_ON_CANCEL", intent );

        // With a saved state the fragment is not added again, and the no-template message
        // visibility is left as is.
        if ( a_bundle == null )
        {
            TextView no_template_message = findView( R.id.pxspattemplateactivity_notemplate );

            boolean has_template = null != template;
            if ( has_template )
            {
                PxTemplateFragment new_fragment = new PxTemplateFragment();
                new_fragment.setTemplate( template );
                replaceFragment( R.id.pxtemplateentryplaceholder, new_fragment );
                Task.markViewed( Task.findForTemplate( template_id ));
                no_template_message.setVisibility( View.GONE );
            }
            else
            {
                no_template_message.bringToFront();
                no_template_message.setVisibility( View.VISIBLE );
            }
        }
    }

    @Override public int getLayoutResourceId()
    {
        return R.layout.pxspattemplateactivity;
    }

    @Override public int getMyHistoryPageToShow()
    {
        return 4;
    }

    @Override public void onBackPressed()
    {
        // When this screen is the only one in its task there is nothing to return to, so the
        // drawer is opened instead. The cancel callback does not run on that path.
        if ( isTaskRoot() )
        {
            openActivity( PxSPatDrawerActivity.class );
        }
        else
        {
            super.onBackPressed();

            if ( null != cancelRunnable )
            {
                cancelRunnable.run();
            }
        }
    }

    @Override public boolean hasForm()
    {
        // A null fragment, for example when no template was found, means there is no form to save.
        boolean is_valid = findTemplateFragment() != null;
        return is_valid;
    }

    @Override public boolean hasUnsavedChanges()
    {
        // Only reached when a fragment exists; with no fragment this call would fail.
        boolean is_dirty = findTemplateFragment().isDirty();
        return is_dirty;
    }

    @Override public boolean saveForm()
    {
        // The session is invalidated before the entries are saved and the task is completed. The
        // completion callback runs last. The method returns true in every case.
        PatientSession.invalidate();
        PxTemplateFragment fragment = findTemplateFragment();
        fragment.saveEntries();
        String template_id = fragment.getTemplate().getUniqueId();

        Task.markViewed( Task.findForTemplate( template_id ));
        Task.complete( template_id );

        if ( null != completionRunnable )
        {
            completionRunnable.run();
        }

        return true;
    }

    private PxTemplateFragment findTemplateFragment()
    {
        FragmentManager fm = getFragmentManager();
        PxTemplateFragment fragment = (PxTemplateFragment) fm.findFragmentById( R.id.pxtemplateentryplaceholder );
        return fragment;
    }

    /**
     * These stay null when the intent carries no such extra, which is why each run is
     * null-checked.
     */
    private Runnable completionRunnable = null;
    private Runnable cancelRunnable = null;
    private Runnable extraRunnable = null;
}
