/*
 * Receives Xiaomi-channel pushes through Umeng's notify-click activity, parses the JSON body and
 * passes the action and ";"-separated params to NotificationDispatcher.
 */
package px.mw.android.umeng.push;

import android.content.Intent;
import android.os.Bundle;

import com.umeng.message.UmengNotifyClickActivity;

import app.clinical.AppLogger;
import app.clinical.JsonObject;
import app.clinical.Logger;
import app.clinical.NotificationDispatcher;
import app.clinical.OperationException;
import app.clinical.StringUtils;

public class PxMipushActivity extends UmengNotifyClickActivity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      Logger.log("Creating PxMipushActivity activity");
      super.onCreate(savedInstanceState);
   }

   @Override
   public void onMessage(Intent intent) {
      Logger.log("Calling PxMipushActivity.onMessage()");
      // The superclass handling runs first, before the app reads the body.
      super.onMessage(intent);
      String body = intent.getStringExtra("body");
      Logger.log("Got a push message from Mipush - " + body);
      int action = -1;
      String params = "";
      try {
         // A body such as {"extra":{"action":3,"params":"a;b"}} gives action 3 and params "a;b".
         JsonObject bodyObject = JsonObject.parseString(body);
         JsonObject extraObject = bodyObject.getObject("extra");
         action = extraObject.getInt("action", -1);
         params = extraObject.getString("params");
      } catch (OperationException e) {
         Logger.log("Error parsing " + body);
         Logger.logError(e);
      }

      // A parse failure leaves action at -1, so a negative action is logged and ignored.
      if(action < 0) {
         AppLogger.logForMode("We've received a custom notification with no data. Not handling it. body=" + body);
      } else {
         NotificationDispatcher.handleNotification(action, StringUtils.splitToList(params, ";"));
      }
   }
}
