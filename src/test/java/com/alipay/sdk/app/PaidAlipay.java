package com.alipay.sdk.app;

import java.util.HashMap;
import java.util.Map;

/** Sets Alipay's stand-in to paid, for a test; back to unpaid when closed. */
public final class PaidAlipay implements AutoCloseable {

    public PaidAlipay() {
        Map<String, String> paid = new HashMap<>();
        paid.put("resultStatus", "9000");
        PayTask.answer = paid;
    }

    @Override
    public void close() {
        PayTask.answer = PayTask.UNPAID;
    }
}
