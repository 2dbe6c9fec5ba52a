/*
 * Menu item that opens a given activity class when clicked. The launch mode is picked from the
 * request code and the clear-top flag. The static startActivity builds a one-off item with no
 * icon, sets its extras and request code, and clicks it with no view. handleClick launches from
 * the application's current activity, which must exist when the click happens.
 */
package app.clinical;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;

public class NavigationItem extends MenuItemBase
{
   private Class<? extends BaseActivity> activityClass = null;
   /**
    * -1 means no result is expected from the launched activity.
    */
   private int requestCode = -1;

   public NavigationItem(String menuTextId,@DrawableRes int iconId, 
      Class<? extends BaseActivity> activityClass)
   {
      // This short form sets no extras, a request code of -1, and the default list item layouts.
      this(menuTextId,iconId,activityClass, null, -1, R.layout.pxpatactivity_list_item, R.layout.pxpatactivity_list_item_child);
   }

   public static void startActivity(String menuTextId,
      Class<? extends BaseActivity> activityClass,Bundle params,int requestCode)
   {
      NavigationItem navItem = new NavigationItem(menuTextId, 
            -1,activityClass);
      navItem.setExtras(params);
      navItem.setRequestCode(requestCode);
      
      // A null view is passed, which handleClick never reads.
      navItem.onClick(null);
   }
   
   @Override
   protected void handleClick(View v)
   {
      Bundle extras = this.getExtras();
      int requestCode = this.getRequestCode();
      boolean clearTop = this.isClearTop();
      BaseActivity activity = PxApplication.getCurrentActivity(); 
      
      Intent intent = new Intent(activity, activityClass);
      if (extras != null) intent.putExtras(extras);
      
      // A request code takes precedence and starts the activity for a result. Without one,
      // clearTop chooses a new clear-top task, and otherwise an existing instance is reused.
      if ( requestCode != -1 )
      {
         activity.startActivityForResultNewInstanceMaintainingBackStack(intent,requestCode);
      }
      else if ( clearTop )
      {
         activity.startActivityNewTaskClearTop(intent);
      }
      else
      {
         activity.startActivityReusingExisingInstanceWindingBackStack(intent);
      }
   }

   public int getRequestCode()
   {
      return requestCode;
   }

   public void setRequestCode(int requestCode)
   {
      this.requestCode = requestCode;
   }
   
   public NavigationItem(String menuTextId,@DrawableRes int iconId, 
         Class<? extends BaseActivity> activityClass,Bundle extras, int requestCode, @LayoutRes int layoutRes, @LayoutRes int childLayoutRes)
   {
      super(menuTextId,iconId);
      this.activityClass = activityClass;
      setExtras(extras);
      // The request code is stored both in the base class and in this class's field, and
      // getRequestCode reads this class's copy.
      setBaseRequestCode(requestCode);
      this.requestCode = requestCode;
      setLayoutRes(layoutRes);
      setChildLayoutRes(childLayoutRes);
   }
}
