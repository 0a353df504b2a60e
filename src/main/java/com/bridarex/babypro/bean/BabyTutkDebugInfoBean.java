/*
 * Holds two text values, FrameSendResult and BufUsageRate, with getters and setters; nothing
 * converts them to numbers, so callers parse them themselves.
 */
package com.bridarex.babypro.bean;

public class BabyTutkDebugInfoBean {
    private String FrameSendResult;
    private String BufUsageRate;

    public String getBufUsageRate() {
        return BufUsageRate;
    }

    public String getFrameSendResult() {
        return FrameSendResult;
    }

    public void setBufUsageRate(String bufUsageRate) {
        BufUsageRate = bufUsageRate;
    }

    public void setFrameSendResult(String frameSendResult) {
        FrameSendResult = frameSendResult;
    }
}
