/*
 * Launches WeChat payments through the WeChat open SDK. Each call builds a new IWXAPI registered
 * with WeChatPayProvider.lastAppId and routes the SDK's log output to Logger; launchPayment fills
 * a PayReq from its arguments and sends it.
 */
package app.clinical;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.ILog;

import px.mw.android.PxApplication;

public class WeChatPayment extends WeChatPayProvider
{
    /**
     * Every log level funnels into v, which writes the tag and the message as two separate Logger
     * lines.
     */
    private class WeChatLogger implements ILog
    {
        @Override
        public void d(String tag, String msg)
        {
            v(tag, msg);
        }

        @Override
        public void e(String tag, String msg)
        {
            v(tag, msg);
        }

        @Override
        public void i(String tag, String msg)
        {
            v(tag, msg);
        }

        @Override
        public void v(String tag, String msg)
        {
            Logger.log("WECHAT (s): " + tag);
            Logger.log("WECHAT (s1): " + msg);
        }

        @Override
        public void w(String tag, String msg)
        {
            v(tag, msg);
        }
    }

    private IWXAPI createApi()
    {
        // The API is created and registered with lastAppId, while the request carries the appId
        // passed to launchPayment.
        IWXAPI api = WXAPIFactory.createWXAPI(PxApplication.getCurrentActivity(), WeChatPayProvider.lastAppId);
        api.registerApp(WeChatPayProvider.lastAppId);
        api.setLogImpl(new WeChatLogger());
        return api;
    }
    
    @Override
    public void launchPayment(String appId, String partnerId, String prepayId, String packageValue, String nonceStr, String timeStamp, String signature)
    {
        IWXAPI api = createApi();
        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.packageValue = packageValue;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.sign = signature;
        api.sendReq(request);
    }

    @Override
    public boolean isInstalled()
    {
        // Builds and registers a fresh API just to ask whether the WeChat app is installed.
        return createApi().isWXAppInstalled();
    }
}
