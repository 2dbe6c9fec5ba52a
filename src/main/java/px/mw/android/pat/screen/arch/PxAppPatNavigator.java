/*
 * Implements ScreenStack over activities instead of keeping a list. push starts a PxAppPatActivity
 * for the Screen, and peek reads the Screen back from the current activity or from the drawer's
 * fragment. pop returns to the root screen, and remove shows the given Screen as a PxAppFragment
 * in the drawer activity. Every operation goes through PxApplication.getCurrentActivity().
 */
package px.mw.android.pat.screen.arch;

import px.mw.android.PxApplication;
import px.mw.android.pat.screen.PxSPatDrawerActivity;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.PxBaseFragment;
import android.screen.arch.PxAppFragment;
import android.screen.arch.ScreenHost;

import app.clinical.Screen;
import app.clinical.ScreenStack;

public class PxAppPatNavigator implements ScreenStack
{
    @Override
    public int size()
    {
        BaseActivity activity = PxApplication.getCurrentActivity();

        int screensCount = activity.getScreenWidthDpi();

        return screensCount;
    }

    @Override
    public void push( Screen screen )
    {
        PxAppPatActivity.start( screen );
    }

    @Override
    public Screen peek()
    {
        BaseActivity currentActivity = PxApplication.getCurrentActivity();
        // The order of checks matters. A dead activity yields null. A ScreenHost yields its own
        // Screen. A drawer activity whose fragment is a PxAppFragment yields that fragment's
        // presenter. Anything else yields null.
        if( currentActivity.getIsAlive() )
        {
            if( currentActivity instanceof ScreenHost )
            {
                return( ( ScreenHost )currentActivity ).getScreen();
            }
            else if( currentActivity instanceof PxSPatDrawerActivity )
            {
                PxSPatDrawerActivity currentDrawerActivity = ( PxSPatDrawerActivity )currentActivity;

                PxBaseFragment currentFragment = currentDrawerActivity.getFragment();
                if( currentFragment instanceof PxAppFragment )
                {
                    return ( ( PxAppFragment )currentFragment ).getScreenPresenter();
                }
            }
        }

        return null;
    }

    @Override
    public void pop()
    {
        BaseActivity currentActivity = PxApplication.getCurrentActivity();
        currentActivity.returnToRootScreen();
    }

    @Override
    public void remove( Screen screen )
    {
        PxAppFragment fragment = new PxAppFragment( screen );
        PxSPatDrawerActivity.showFragmentWhenReady( fragment, null );
    }
}
