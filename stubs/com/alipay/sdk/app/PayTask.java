// Stand-in for Alipay's PayTask (not served): no payment is made, so it answers unpaid
// (resultStatus 6001, cancelled) unless a test's own call sets another status.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only. */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", resultStatus);
        return result;
    }
}
