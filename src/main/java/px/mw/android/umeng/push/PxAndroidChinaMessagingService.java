/*
 * Sets up Umeng push in two stages and routes incoming Umeng messages to the app's
 * NotificationDispatcher. doOnStartup runs preInit in every process, which configures the ACCS
 * channel, switches analytics off and calls UMConfigure.preInit. Secondary processes then run init
 * straight away. The main process runs init later, from doStartupInMainActivity, and only once the
 * terms check passes. init registers for a device token, installs the message and click handlers,
 * and in the main process also registers the phone-vendor channels.
 */
package px.mw.android.umeng.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.taobao.accs.ACCSClient;
import com.taobao.accs.AccsClientConfig;
import com.taobao.agoo.TaobaoRegister;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

import px.mw.android.PxApplication;
import px.mw.android.util.AppContextHelper;

import app.clinical.LogonErrorHandler;
import app.clinical.LogonHandler;
import app.clinical.AppLogger;
import app.clinical.DatabaseService;
import app.clinical.AppState;
import app.clinical.LookupConstants;
import app.clinical.Logger;
import app.clinical.NotificationDispatcher;
import app.clinical.Session;
import app.clinical.StringUtils;
import app.clinical.MultiValueMap;
import app.clinical.SmartList;

public class PxAndroidChinaMessagingService implements LookupConstants {

   /**
    * Per-process flag, set only after init returns on the main-activity path. A failed terms check
    * leaves it false, so a later call tries again.
    */
   private static boolean alreadyDoneAppStart = false;
   private static final boolean DISABLE_UMENG = false;

   public static void doOnStartup() {
      Context appContext = AppContextHelper.getAppContext();
      preInit(appContext);
      // Non-main processes are initialised straight away; the main process waits for doStartupInMainActivity.
      if (!UMUtils.isMainProgress(appContext)) {
         init(appContext);
      }
   }

   /** Do startup tasks that are supposed to be called once, at the start of the app */
   public static void doStartupInMainActivity() {
      if (alreadyDoneAppStart) {
         return;
      }

      if (!userAgreedToTermsAndConditions()) {
         // Umeng is not started until the user has agreed to the terms and conditions.
         return;
      }

      Context context = AppContextHelper.getAppContext();
      Logger.log("About to do Umeng PushAgent.onAppStart and init(). Main process = " + UMUtils.isMainProgress(context));
      PushAgent pushAgent = PushAgent.getInstance(context);
      pushAgent.onAppStart();
      init(context);
      alreadyDoneAppStart = true;
   }

   /**
    * Reads an application meta-data entry from the manifest and strips any "value=" text, so an
    * entry "value=1234" yields "1234". Bundle.getString gives null for an absent key, and that
    * null is returned unchanged.
    */
   private static String getMetaDataString(Context context, String metadataEntryKey) {
      String value = "";
      try {
         ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
         Bundle bundle = ai.metaData;
         value = bundle.getString(metadataEntryKey);
         if (value != null) {
            value = StringUtils.replace(value, "value=", "");
         }
      } catch (PackageManager.NameNotFoundException e) {
         // Only a failed package lookup is caught here; in that case the initial empty string is
         // returned.
         Logger.log("Failed to look up " + metadataEntryKey + " from manifest, using ''");
         Logger.logError(e);
      }
      return value;
   }

   /**
    * Reads the same three manifest entries as preInit and passes them to UMConfigure.init.
    */
   private static void init(Context appContext) {
      Logger.log("About to init Umeng push notifications. Main process = " + UMUtils.isMainProgress(appContext));
      String appKey = getMetaDataString(appContext, "px.mw.android.umeng.push.umengAppKey");
      String messageKey = getMetaDataString(appContext, "px.mw.android.umeng.push.umengMessageKey");
      String channel = getMetaDataString(appContext, "UMENG_CHANNEL");
      int aliKey = UMConfigure.DEVICE_TYPE_PHONE;

      UMConfigure.init(appContext, appKey, channel, aliKey, messageKey);
      // Called after each UMConfigure call here and in preInit, so the app's crash handler is
      // installed after the SDK call.
      PxApplication.installCrashHandler();

      PushAgent pushAgent = PushAgent.getInstance(appContext);
      pushAgent.setResourcePackageName("px.mw.android");
      // The token arrives later through RegisterCallback; until then AppState keeps whatever token
      // it already had.
      pushAgent.register(new RegisterCallback());

      pushAgent.setMessageHandler(new NotificationMessageHandler());
      pushAgent.setNotificationClickHandler(new CustomActionClickHandler());

      // Vendor-specific push channels are only registered in the main process.
      if (UMUtils.isMainProgress(appContext)) {
         Logger.log("About to register vendor specific push notifications");
         MiPushRegistar.register(appContext, getMetaDataString(appContext, "px.mw.android.umeng.push.xiaomiAppId"), getMetaDataString(appContext, "px.mw.android.umeng.push.xiaomiAppKey"));
         // Huawei registration takes the application instance and no manifest keys; Vivo below
         // takes only the context.
         HuaWeiRegister.register(PxApplication.getInstance());
         MeizuRegister.register(appContext, getMetaDataString(appContext, "px.mw.android.umeng.push.meizuAppId"), getMetaDataString(appContext, "px.mw.android.umeng.push.meizuAppKey"));
         OppoRegister.register(appContext, getMetaDataString(appContext, "px.mw.android.umeng.push.oppoAppKey"), getMetaDataString(appContext, "px.mw.android.umeng.push.oppoAppSecret"));
         VivoRegister.register(appContext);
         Logger.log("Done registering vendor specific push notifications");
      } else {
         Logger.log("Skipping registering vendor specific push notifications - not main process");
      }

      Logger.log("Done init of Umeng push notifications. Main process = " + UMUtils.isMainProgress(appContext));
   }

   /**
    * Runs in every process, before any init call that doOnStartup makes.
    */
   private static void preInit(Context appContext) {
      Logger.log("About to pre-init Umeng push notifications. Main process = " + UMUtils.isMainProgress(appContext));

      // Umeng analytics and its crash catching are switched off; only push notifications are used.
      MobclickAgent.disable();
      MobclickAgent.setCatchUncaughtExceptions(false);

      // SDK logging is on only in coder mode.
      UMConfigure.setLogEnabled(AppState.isCoderMode());

      UMConfigure.setEncryptEnabled(true);
      UMConfigure.setProcessEvent(false);

      String appKey = getMetaDataString(appContext, "px.mw.android.umeng.push.umengAppKey");
      String messageKey = getMetaDataString(appContext, "px.mw.android.umeng.push.umengMessageKey");
      String channel = getMetaDataString(appContext, "UMENG_CHANNEL");

      try {
         AccsClientConfig config;
         AccsClientConfig.Builder builder = new AccsClientConfig.Builder();
         // The ACCS app key is the Umeng app key with a "umeng:" prefix, and the secret is the
         // message key. The "default" tag set here is the same tag handed to TaobaoRegister below.
         builder.setAppKey("umeng:" + appKey);
         builder.setAppSecret(messageKey);
         builder.setTag("default");
         config = builder.build();
         ACCSClient.init(appContext, config);
         TaobaoRegister.setAccsConfigTag(appContext, "default");
      } catch (Exception e) {
         // Any failure in ACCS setup is only logged, so UMConfigure.preInit still runs.
         Logger.logError(e);
      }
      UMConfigure.preInit(appContext, appKey, channel);
      PxApplication.installCrashHandler();

      Logger.log("Done pre-init of Umeng push notifications. Main process = " + UMUtils.isMainProgress(appContext));
   }

   /**
    * Decides whether Umeng may start. In the patient app, it returns true only when a background
    * patient is cached and no terms acceptance is pending. In the clinical app, it returns true
    * only when database id 0 exists and logon isn't disabled by policy. Every other case returns
    * false.
    */
   private static boolean userAgreedToTermsAndConditions() {
      boolean userHasAgreedToTAndC = false;
      if (AppState.isPatientApp()) {
         if (Session.getBackgroundPatientRaw() != null) {
            userHasAgreedToTAndC = !LogonHandler.needsTermsAcceptance();
            Logger.log("User agreed to terms & conditions? " + userHasAgreedToTAndC);
         } else {
            userHasAgreedToTAndC = false;
            Logger.log("User agreed to terms & conditions? no patient so unable to check");
         }
      } else {
         boolean userDbInitialised = DatabaseService.getInstance().hasDatabaseId(0);
         if (!userDbInitialised) {
            Logger.log("User agreed to terms & conditions? User DB not initted so unable to check");
            userHasAgreedToTAndC = false;
         } else {
            userHasAgreedToTAndC = !LogonErrorHandler.isDisabledByPolicy();
            Logger.log("User agreed to terms & conditions? " + userHasAgreedToTAndC);
         }
      }
      return userHasAgreedToTAndC;
   }

   // Only shows the notification when the dispatcher says it can handle it.
   private static class NotificationMessageHandler extends UmengMessageHandler {
      /**
       * Copies the extras into a MultiValueMap; null extras leave the map empty. The action key
       * falls back to -1, and params is split on ";", so params "12;abc" gives ["12", "abc"].
       */
      @Override
      public void dealWithNotificationMessage(Context context, UMessage message) {
         Logger.log("Got a message from Umeng.");
         MultiValueMap mvm = new MultiValueMap();
         Map<String, String> dataMap = message.extra;
         if (dataMap != null) {
            mvm.putAll(dataMap);
         }
         int action = mvm.getParsedIntOr("action", -1);
         String paramString = mvm.getStringOrEmpty("params");
         SmartList<String> values = StringUtils.splitToList(paramString, ";");
         if (NotificationDispatcher.canHandle(action, values)) {
            Logger.log("Showing message - PxNotificationCenter.notificationReceived returned true.");
            // The superclass call lets the SDK show the notification; otherwise the message is
            // dropped after logging.
            super.dealWithNotificationMessage(context, message);
         } else {
            Logger.log("Not showing message - PxNotificationCenter.notificationReceived returned false.");
         }
      }
   }

   /**
    * Handles custom-action notification clicks. Unlike the message handler, it calls
    * handleNotification without a canHandle check; null or empty extras are logged and ignored.
    */
   private static class CustomActionClickHandler extends UmengNotificationClickHandler {
      @Override
      public void dealWithCustomAction(Context context, UMessage msg) {
         Logger.log("Dealing with custom followup from Umeng.");
         if (MultiValueMap.isNullOrEmpty(msg.extra)) {
            AppLogger.logForMode("We've received a custom notification with no data. Not handling it.");
         } else {
            MultiValueMap data = new MultiValueMap(msg.extra);
            int action = data.getParsedIntOr("action", -1);
            String paramString = data.getStringOrEmpty("params");
            NotificationDispatcher.handleNotification(action, StringUtils.splitToList(paramString, ";"));
         }
      }
   }

   private static class RegisterCallback implements IUmengRegisterCallback {
      @Override
      public void onSuccess(String deviceToken) {
         Logger.log("Updated Umeng push notification token. " + deviceToken);
         // Each successful registration overwrites the stored token. A failure is only logged, and
         // the old token stays.
         AppState.setPushNotificationToken(deviceToken);
      }

      @Override
      public void onFailure(String s, String s1) {
         Logger.log("Failed to get Umeng push notification token. " + s + ", " + s1);
      }
   }
}
