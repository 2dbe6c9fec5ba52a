/*
 * Extends the action bar drawer toggle to log every open and close with the drawer's width and
 * height before the base handling runs, and to run a pending action once the drawer settles.
 */
package app.clinical;

import android.app.Activity;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

public class DrawerToggle extends ActionBarDrawerToggle
{
  private Runnable pendingAction = null;

  public DrawerToggle(final Activity activity, DrawerLayout drawerLayout, @StringRes int open_drawer, @StringRes final int close_drawer)
  {
    super(activity,drawerLayout,open_drawer,close_drawer);
  }

  @Override
  public void onDrawerClosed(View drawerView)
  {
    InteractionLogger.logDrawerState(false, drawerView.getWidth(), drawerView.getHeight());
    super.onDrawerClosed(drawerView);
  }

  @Override
  public void onDrawerOpened(View drawerView)
  {
    InteractionLogger.logDrawerState(true, drawerView.getWidth(), drawerView.getHeight());
    super.onDrawerOpened(drawerView);
  }

  @Override
  public void onDrawerStateChanged(int newState)
  {
    super.onDrawerStateChanged(newState);
    // The action runs only when the new state is idle, not while dragging or settling. It is
    // cleared only after run returns, so it runs once per idle transition, and it stays pending if
    // it throws.
    Runnable action = pendingAction;
    // the drawer has settled - run our pending action
    if (action != null && newState == DrawerLayout.STATE_IDLE)
    {
        action.run();
        pendingAction = null;
    }
  }
}
