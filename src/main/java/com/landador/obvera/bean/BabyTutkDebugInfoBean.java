/*
 * Holds two mutable string readings, a frame send result and a buffer usage rate; each reads null
 * until its setter runs.
 */
package com.landador.obvera.bean;

public class BabyTutkDebugInfoBean {
    private String FrameSendResult;//帧发送结果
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
