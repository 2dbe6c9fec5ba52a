/*
 * Implements the platform bridge callbacks that move the patient app between screens. Each
 * override turns a request into one of two things. One is an Intent for an activity: login,
 * logout, logged-out, the drawer or the system notification settings. The other is a fragment
 * handed to the drawer activity through navigateTo and navigateWithArgs. Several methods act on
 * PxApplication's current activity and use whatever activity that is when called.
 */
package app.clinical;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.provider.Settings;

import px.mw.android.PxApplication;
import px.mw.android.messaging.PxPlatformBridgeAndroid;
import px.mw.android.pat.screen.ClinicLocatorFragment;
import px.mw.android.pat.screen.PxSLoggedOut;
import px.mw.android.pat.screen.PxSPatDrawerActivity;
import px.mw.android.pat.screen.PxSPatLogoutActivity;
import px.mw.android.pat.screen.PxSPatMyProgressConfigurationActivity;
import px.mw.android.pat.screen.TestFragment;
import px.mw.android.pat.screen.login.PxSPatLoginActivityMk2;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.PxBaseFragment;
import px.mw.android.util.AppContextHelper;

public class AppNavigator extends PxPlatformBridgeAndroid
{
  //----------------------------------------------------------------------------------------------------------------------

  private void navigateTo( PxBaseFragment fragment )
  {
    navigateWithArgs( fragment , null );
  }

  //----------------------------------------------------------------------------------------------------------------------

  private void navigateWithArgs( PxBaseFragment fragment , Bundle bundle )
  {
    // The fragment is handed to the drawer activity's showFragmentWhenReady along with the bundle;
    // navigateTo passes a null bundle.
    PxSPatDrawerActivity.showFragmentWhenReady( fragment , bundle );
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override
  public void onStart()
  {
    NavigationItem.startActivity( "Configure" , PxSPatMyProgressConfigurationActivity.class , null , 1 );
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override
  public void onReady()
  {
    final Intent i = new Intent();
    // This action opens Android's per-app notification settings. Both the older
    // "app_package"/"app_uid" extras and Settings.EXTRA_APP_PACKAGE carry the package, so it is
    // supplied in each of those forms.
    i.setAction( "android.settings.APP_NOTIFICATION_SETTINGS" );

    final Application application = PxApplication.getInstance();
    final String packageName = application.getPackageName();
    final ApplicationInfo appInformation = application.getApplicationInfo();

    i.putExtra( "app_package", packageName );
    i.putExtra( "app_uid", appInformation.uid );

    i.putExtra( Settings.EXTRA_APP_PACKAGE, packageName );

    i.putExtra( "TPP_START_ACTIVITY_FLAG" , true );
    PxApplication.getCurrentActivity().startActivityNewInstanceMaintainingBackStack( i );
  }

  //----------------------------------------------------------------------------------------------------------------------

  public void putNavigationAction( final Intent intent , final int actionId )
  {
    // The action id goes under an extra key named after the drawer activity; setStatus uses this
    // to pass its id along.
    intent.putExtra( "px.mw.android.PxSPatDrawerActivity.EXTRA_ID_NAVIGATION_ACTION", actionId );
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override
  public void onCancel()
  {
    LogonManager2.showLogonWithMessage();
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override
  public String getMimeType( final String projectName )
  {
    return "file:///android_asset/help/" + projectName + "/index.html";
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override
  public void refresh()
  {
    BaseActivity a = PxApplication.getCurrentActivity();
    // Works only while the drawer activity is current; in any other activity it just logs a
    // warning and does nothing.
    if( !( a instanceof PxSPatDrawerActivity ) )
    {
      Logger.logWarning( "Trying to go to the home screen when I am not in the drawer activity, this has not been implemented." );
    }
    else
    {
      // Fetches the entry registered under result type 1, treats it as a ListItem and simulates a
      // click on it, passing no view.
      ListItem i = (ListItem) ResultCodeRegistry.getInstance().getResultType( 1 );
      i.onClick( null );
    }
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override
  public void clearItems()
  {
    BaseActivity a = PxApplication.getCurrentActivity();
    // With no current activity there is nothing to start the login screen from, so the method only
    // logs.
    if( a == null )
    {
      Logger.logWarning( "Current activity is null when trying to go to login screen. User will probably end up stuck." );
    }
    else
    {
      Class<PxSPatLoginActivityMk2> cls = PxSPatLoginActivityMk2.class;
      // Starts the login screen in a new task and clears the activities above it.
      a.startActivityNewTaskClearTop( cls );
    }
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override
  public void loadItems()
  {
    final BaseActivity a = PxApplication.getCurrentActivity();

    // A current activity other than the logout activity only triggers a warning; the logged-out
    // screen is started anyway.
    if( !( a instanceof PxSPatLogoutActivity ) )
    {
      Logger.logWarning( "Patient app logout called without PxSPatLogoutActivity being the main activity. This may break things. " +
                         "CurrentActivity: " + a.getClass().getName() );
    }

    Intent i = new Intent( a , PxSLoggedOut.class );
    a.startActivityNewTaskClearTop( i );
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override
  public void setStatus( final int id )
  {
    Context ctx = AppContextHelper.getAppContext();

    // Bring the drawer activity to the top with the given navigation action
    Intent i = new Intent( ctx, PxSPatDrawerActivity.class );
    // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing drawer activity, which then
    // receives this intent instead of a second copy being created.
    i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

    i.putExtra( "TPP_START_ACTIVITY_FLAG" , true );
    putNavigationAction( i, id );
    PxApplication.getCurrentActivity().startActivity( i );
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override
  public void sendMessage( RecordAction tra )
  {
    int action = tra.getActionType();

    // Action 19 opens the test fragment, 15 starts the logout activity in a fresh task, and 13
    // opens the clinic locator. Any other type is only logged.
    if( action == 19 )
    {
      TestFragment tf = new TestFragment();
      navigateTo( tf );
    }
    else if( action == 15 )
    {
      BaseActivity a = PxApplication.getCurrentActivity();
      Intent i = new Intent( a , PxSPatLogoutActivity.class );
      a.startActivityNewTaskClearTop( i );
    }
    else if( action == 13 )
    {
      navigateTo( new ClinicLocatorFragment() );
    }
    else
    {
      Logger.logWarning( "Unhandled native action with type [" + action + "]" );
    }
  }

  //----------------------------------------------------------------------------------------------------------------------

}
