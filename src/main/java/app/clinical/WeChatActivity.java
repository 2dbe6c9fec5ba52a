package app.clinical;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Receives WeChat's answer to a payment. The SDK starts the subclass named
 * "<application id>.wxapi.WXPayEntryActivity"; it reports the result and closes.
 */
public abstract class WeChatActivity extends Activity implements IWXAPIEventHandler
{
    private IWXAPI api = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WeChatPayProvider.lastAppId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req)
    {
    }

    /**
     * WeChat's codes are the ones PaymentHelper shows: 0 success, -2 cancelled, -1 error.
     */
    @Override
    public void onResp(BaseResp resp)
    {
        Logger.log("WeChat response type " + resp.getType() + ", code " + resp.errCode + ", " + resp.errStr);
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
        {
            PaymentHelper.showPaymentResponse(resp.errCode, resp.errStr);
        }
        finish();
    }
}
