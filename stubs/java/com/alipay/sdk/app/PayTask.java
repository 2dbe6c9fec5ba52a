/*
 * Stand-in for the Alipay payment SDK (a billing service, not rebuilt). Every payment answers
 * unpaid: resultStatus 6001 (cancelled by the user). Only a test's own call may set another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public static final String UNPAID_STATUS = "6001";

    private static String testResultStatus = null;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", testResultStatus != null ? testResultStatus : UNPAID_STATUS);
        result.put("result", "");
        result.put("memo", "");
        return result;
    }

    /** For tests only: the status the next payments answer; null restores "unpaid". */
    public static void setResultStatusForTest(String status) {
        testResultStatus = status;
    }
}
