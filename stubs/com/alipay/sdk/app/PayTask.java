// Stand-in for Alipay's PayTask (com.alipay.sdk.app): Alipay is a billing service, so this plain
// stand-in takes no payment and answers every order unpaid (resultStatus 4000, "order failed").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** What every order is answered: unpaid, as Alipay answers an order that is not paid. */
    static final Map<String, String> UNPAID = new HashMap<>();

    static {
        UNPAID.put("resultStatus", "4000");
        UNPAID.put("memo", "unpaid: no Alipay here");
        UNPAID.put("result", "");
        UNPAID.put("extendInfo", "");
    }

    /**
     * The answer given. Nothing of the app can change it (package-private); only a test, in this
     * package among the tests, replaces it to see what the app does with a paid order.
     */
    static Map<String, String> answer = UNPAID;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        return new HashMap<>(answer);
    }
}
