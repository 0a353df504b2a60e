/*
 * Carries two text readings, a buffer usage rate and a frame send result, through plain getters
 * and setters with no parsing or checks.
 */
package com.bridarex.babypro2.bean;

public class BabyTutkDebugInfoBean {

    private String BufUsageRate;
    private String FrameSendResult;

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
