/*
 * Empty subclass of WeChatActivity; it adds nothing, so all behavior is inherited.
 */
package px.mw.android.aihealth.patient.chnlive.production.wxapi;

import app.clinical.WeChatActivity;

public class WXPayEntryActivity extends WeChatActivity {
}
