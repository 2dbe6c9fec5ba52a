/*
 * Receives Firebase Cloud Messaging data and tokens. Incoming data maps go through
 * handleMessageData to NotificationDispatcher. Tokens, whether pushed by onNewToken or fetched by
 * requestPushToken, are stored in AppState.
 */
package px.mw.android.util;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.clinical.AppLogger;
import app.clinical.AppState;
import app.clinical.Logger;
import app.clinical.MultiValueMap;
import app.clinical.NotificationDispatcher;
import app.clinical.SmartList;
import app.clinical.StringUtils;

public class PxAndroidMessagingService extends FirebaseMessagingService {
   /**
    * Static, so data maps from outside this service can use the same path. For example, action "4"
    * with params "x;y" becomes action 4 with values ["x", "y"].
    */
   public static void handleMessageData(Map<String, String> data) {
      Logger.log("Got Android push notification message.");
      String body = data.get("body");
      String paramString = data.get("params");
      String actionString = data.get("action");
      // A missing or empty action means the whole map is dumped to the log and nothing is
      // dispatched.
      if (StringUtils.isNullOrEmpty(actionString)) {
         MultiValueMap.dump(data);
         AppLogger.logForMode("We've received an unexpected notification. Not handling it.");
      } else {
         SmartList<String> values = StringUtils.splitToList(paramString, ";");
         int action = Integer.parseInt(actionString);
         if (NotificationDispatcher.canHandle(action, values)) {
            // Messages the dispatcher cannot handle are dropped silently. Otherwise the body is
            // queued together with the parsed action and values.
            NotificationDispatcher.getHandler().addItem(action, values, body, -1);
         }
      }
   }

   public static void requestPushToken() {
      // Asynchronous: the listener runs later, and a failed task leaves the stored token
      // unchanged.
      FirebaseInstanceId.getInstance().getInstanceId()
         .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
               if (!task.isSuccessful()) {
                  Logger.log("Failed to get push notification token. This is probably because Google Play Services isn't installed.");
                  return;
               }
               // Get new Instance ID result from the task
               InstanceIdResult result = task.getResult();
               Logger.log("Got updated Android push notification token.");
               AppState.setPushNotificationToken(result.getToken());
            }
         });
   }

   @Override
   public void onMessageReceived(RemoteMessage message) {
      handleMessageData(message.getData());
   }

   @Override
   public void onNewToken(String token) {
      Logger.log("Got new Android push notification token.");
      AppState.setPushNotificationToken(token);
   }
}
