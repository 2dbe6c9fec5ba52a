/*
 * Resolves a password conflict from two password fields. Choosing the Done menu item reads the
 * previous and new passwords and runs PasswordChanger.changePasswordWithDefaults as a tagged
 * background task. taskCompletedImpl receives the Boolean result. On success it opens the drawer
 * activity as a new task with the top cleared; on failure it handles the tag but does nothing
 * more.
 */
package px.mw.android.pat.screen.login;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.PatientScreenBase;
import px.mw.android.pat.screen.PxSPatDrawerActivity;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.widget.PxPasswordField;

import app.clinical.Callable;
import app.clinical.CallbackAction;
import app.clinical.PasswordChanger;

public final class PxSPatResolvePasswordConflictActivity extends PatientScreenBase
{
    private void resolveConflict()
    {
        // Both arrays are read on the UI thread before the task starts, and the task keeps these
        // references.
        final char[] myPreviousPassword = ( ( PxPasswordField )findView(
                R.id.pxspatresolvepasswordconflictactivity_previouspassword ) ).getPassword();
        final char[] newPreviousPassword = ( ( PxPasswordField )findView(
                R.id.pxspatresolvepasswordconflictactivity_newpassword ) ).getPassword();

        Callable task = new Callable()
        {
            @Override
            public Object run()
            {
                // The three empty arrays fill the remaining password arguments.
                return PasswordChanger.changePasswordWithDefaults( "Resolve password conflict", null, myPreviousPassword,
                                                                   newPreviousPassword, new char[ 0 ], new char[ 0 ],
                                                                   new char[ 0 ] );
            }
        };

        CallbackAction action = new CallbackAction( getString(
                R.string.pxspatresolvepasswordconflictactivity_resolvingpasswordconflict ), task );

        BaseActivity.runSlowTaskIfNotAlreadyRunning( action, getFragmentManager(), "px.mw.android.password_resolve_conflict" );
    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.pxspatresolvepasswordconflictactivity;
    }

    @Override
    public void onCreateImpl( Bundle savedInstanceState )
    {
        ;
    }

	@Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuItem done = menu.add( R.string.pxspatresolvepasswordconflictactivity_done );
        // The item is added without an id, so onOptionsItemSelected matches it by its title.
        done.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        String title = BaseActivity.getMenuItemTitle( item );
        // Any title other than Done goes to the base class, so the standard items keep their usual
        // behaviour.
        if( title.equals( getString( R.string.pxspatresolvepasswordconflictactivity_done ) ) )
        {
            resolveConflict();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected( item );
        }
    }

    @Override
    public boolean taskCompletedImpl( Object result, String tag )
    {
        boolean handled = false;
        if( tag.equals( "px.mw.android.password_resolve_conflict" ) )
        {
            // The tag counts as handled even when the change fails, so the base class never sees
            // this result.
            handled = true;
            boolean success = ( Boolean )result;
            if( success )
            {
                startActivityNewTaskClearTop( PxSPatDrawerActivity.class );
            }
        }

        return handled;
    }
}
