/*
 * Stand-in for the Tencent IoT Video SDK's LogConfig (native SDK, not served by any registry): the
 * log switches that ReportLogUtil.setLogConfig reads.
 */
package com.tencent.xnet;

public class LogConfig {
    public boolean p2pLogEnabled;
    public String p2pLogLevel = "";
    public boolean opsLogEnabled = true;
}
