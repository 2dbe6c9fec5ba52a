/*
 * Empty subclass of WeChatActivity with no members; everything it does comes from the parent.
 */
package px.mw.android.aihealth.patient.chndev.production.wxapi;

import app.clinical.WeChatActivity;

public class WXPayEntryActivity extends WeChatActivity {
}
