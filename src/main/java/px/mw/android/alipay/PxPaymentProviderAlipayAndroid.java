/*
 * Runs an Alipay payment for an order string. The SDK's blocking payV2 call executes inside
 * BackgroundTasks under the label "AliPay Payment". Its result map is logged and wrapped in a
 * MultiValueMap, which the consumer passes to the inherited handlePaymentResponseFromAlipayApp.
 */
package px.mw.android.alipay;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import px.mw.android.PxApplication;

import app.clinical.AlipayProvider;
import app.clinical.BackgroundTasks;
import app.clinical.Consumer;
import app.clinical.Logger;
import app.clinical.MultiValueMap;
import app.clinical.Provider;

public final class PxPaymentProviderAlipayAndroid extends AlipayProvider {

    private static final String RESULT_STATUS = "resultStatus";

    private static final String RESULT_STATUS_SUCCESS = "9000";
    private static final String RESULT = "result";

    @Override
    protected void doPayment(final String orderInfo) {

        BackgroundTasks.execute(new Provider<MultiValueMap<String, String>>() {

            @Override
            public MultiValueMap<String, String> get() {
                // The SDK call blocks until the payment ends, which is why it sits inside the
                // provider passed to BackgroundTasks rather than in doPayment itself.
                Map<String, String> result = new PayTask(PxApplication.getCurrentActivity()).payV2(orderInfo, false);

                Logger.log("Alipay payment result " + result);

                return new MultiValueMap<String, String>(result);
            }
        }, new Consumer<MultiValueMap<String, String>>() {

            @Override
            public void accept(MultiValueMap<String, String> responseData) {
                handlePaymentResponseFromAlipayApp(responseData);
            }
        }, "AliPay Payment");
    }
}
