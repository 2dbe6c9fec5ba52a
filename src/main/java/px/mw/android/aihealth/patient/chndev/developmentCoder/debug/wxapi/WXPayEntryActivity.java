/*
 * Empty subclass of WeChatActivity; all of its behavior is inherited from that class.
 */
package px.mw.android.aihealth.patient.chndev.developmentCoder.debug.wxapi;

import app.clinical.WeChatActivity;

public class WXPayEntryActivity extends WeChatActivity {
}
