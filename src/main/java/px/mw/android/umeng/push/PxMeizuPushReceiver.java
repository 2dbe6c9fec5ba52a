package px.mw.android.umeng.push;

import org.android.agoo.mezu.MeizuPushReceiver;

/**
 * Adds nothing to MeizuPushReceiver; all behaviour is inherited.
 */
public class PxMeizuPushReceiver extends MeizuPushReceiver {
   // No implementation - umeng SDK will handle it
}
