/*
 * Empty subclass of WeChatActivity, declared here with no members of its own.
 */
package px.mw.android.aihealth.patient.shademo.production.wxapi;

import app.clinical.WeChatActivity;

public class WXPayEntryActivity extends WeChatActivity {
}
