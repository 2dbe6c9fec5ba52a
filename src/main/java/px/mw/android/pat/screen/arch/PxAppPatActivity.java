/*
 * Hosts one Screen inside a single fragment container. start() puts the Screen into an Intent, and
 * onCreateImpl reads it back and wraps it in a PxAppFragment. On first creation the Screen comes
 * from the Intent; on recreation it comes from saved state. The screen field is shared by back
 * handling, lockout and the onStop hook, so it has to be set in onCreateImpl before any of them
 * run. Each replaceFragment call copies the new fragment's title to the action bar and rebuilds
 * the options menu.
 */
package px.mw.android.pat.screen.arch;

import android.content.Intent;
import android.os.Bundle;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.PatientScreenBase;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.PxBaseFragment;
import android.screen.arch.PxAppFragment;
import android.screen.arch.ScreenHost;
import px.mw.android.util.AppContextHelper;

import app.clinical.Screen;

public class PxAppPatActivity extends PatientScreenBase implements ScreenHost
{
    /**
     * The same key is used for the Intent extra and for the saved-state entry, so both creation
     * paths in onCreateImpl find the Screen under one name.
     */
    private static String SCREEN_KEY = "Screen";
    private              Screen   screen     = null;

    /**
     * Launches from whatever activity is current, so a live current activity must exist when this
     * is called.
     */
    public static void start( Screen screenToShow )
    {
        BaseActivity currentActivity = PxApplication.getCurrentActivity();

        Intent intent = new Intent( currentActivity, PxAppPatActivity.class );
        AppContextHelper.putObjectInIntent( SCREEN_KEY, screenToShow, intent );

        currentActivity.startActivityNewInstanceMaintainingBackStack( intent );
    }

    /**
     * Lockout follows the Screen's back rule; screen stays null until onCreateImpl has run.
     */
    @Override
    protected boolean allowLockout()
    {
        return screen.isBackAllowed();
    }

    @Override
    protected boolean activityRequiresRoleDbToBeInited()
    {
        return false;
    }

    @Override
    public PxAppFragment getFragment()
    {
        return ( PxAppFragment )getSupportFragmentManager().findFragmentById( R.id.pxappactivity_framelayout );
    }

    @Override
    public Screen getScreen()
    {
        return screen;
    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.pxappactivity;
    }

    @Override
    public void onBackPressed()
    {
        // If canRefresh is false, backPressed(false) is called and handleBackNavigation is never
        // asked. If it is true, handleBackNavigation(true) decides: a true result is inverted, so
        // backPressed gets false. Throwables are reported instead of propagating out of the back
        // handler.
        try
        {
            boolean refresh = screen.canRefresh();
            super.backPressed( refresh ? !screen.handleBackNavigation( true ) : refresh );
        }
        catch( Throwable t )
        {
            Screen.reportUncaughtException( t, screen, "onBackPressed" );
        }
    }

    @Override
    public void onCreateImpl( Bundle savedInstanceState )
    {
        // On recreation the fragment manager restores the fragment itself, so only the Screen and
        // the action bar title are restored here; adding a new fragment would put a second one in
        // the container.
        if( savedInstanceState == null )
        {
            screen = ( Screen )AppContextHelper.getIntentValue( SCREEN_KEY, getIntent() );
            replaceFragment( R.id.pxappactivity_framelayout, new PxAppFragment( screen ), false, false, null );
        }
        else
        {
            screen = ( Screen )AppContextHelper.getActivityValue( this, savedInstanceState, SCREEN_KEY );

            String title = getFragment().getTitle();
            getSupportActionBar().setTitle( title );
        }
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );
        // Stored in the bundle that onCreateImpl reads when savedInstanceState is non-null.
        AppContextHelper.putActivityValue( this, savedInstanceState, SCREEN_KEY, screen );
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        try
        {
            // The post-finish Runnable runs only when the activity is finishing, not when it is
            // merely stopped because another activity covers it.
            if( isFinishing() )
            {
                Runnable runner = screen.getRunnableToRunAfterFinishScreen();
                if( runner != null )
                {
                    logActivityLifecycleEvent( "onStop - running post-finish Runnable" );
                    runner.run();
                }
            }
        }
        catch( Throwable t )
        {
            Screen.reportUncaughtException( t, screen, "onStop - running post-finish Runnable" );
        }
    }

    @Override
    public void replaceFragment( int containerId, PxBaseFragment fragment, boolean mayClobberFragments,
                                 boolean clearBackStack, Bundle savedInstanceState )
    {
        super.replaceFragment( containerId, fragment, mayClobberFragments, clearBackStack, savedInstanceState );

        // The title and menu are refreshed after every replacement, so the action bar always
        // matches the fragment now in the container.
        String title = fragment.getTitle();

        getSupportActionBar().setTitle( title );

        invalidateOptionsMenu();
    }
}
