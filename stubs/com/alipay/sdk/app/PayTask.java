// Stand-in for Alipay's PayTask (com.alipay.sdk.app): Alipay is a billing service, so this plain
// stand-in takes no payment and answers every order unpaid (resultStatus 4000, "order failed").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Answers like Alipay does for an order that is not paid: no result, no extend info. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "unpaid: no Alipay here");
        result.put("result", "");
        result.put("extendInfo", "");
        return result;
    }
}
