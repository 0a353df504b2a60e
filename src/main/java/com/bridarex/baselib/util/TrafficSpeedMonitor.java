/*
 * Samples how many bytes this app's UID has received and reports the receive rate to a Handler.
 * startMonitoring runs a Timer that, after 1 s and then every 2 s, calls computeSpeedText and
 * sends the text as message what 100. Each sample updates lastTotalBytes and lastSampleTime, and
 * the next sample subtracts from those values. The static network helpers use
 * BaseApplication.instance rather than the stored context.
 */
package com.bridarex.baselib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import com.bridarex.baselib.base.BaseApplication;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 流量速度监控工具类
 * 统计本应用当前接收速度并通知 Handler。
 *
 */
public class TrafficSpeedMonitor {
    public Context context;
    public Handler handler;
    public Timer timer;

    // 上一次记录的总接收流量
    public long lastTotalBytes = 0;
    // 上一次采样时间
    public long lastSampleTime = 0;

    // 以下两个字段未被使用
    public long lastRxBytes = 0;
    public long unusedTime = 0;

    public static String getSpeedText(TrafficSpeedMonitor monitor) {
        return monitor.computeSpeedText();
    }

    public static Handler getHandler(TrafficSpeedMonitor monitor) {
        return monitor.handler;
    }

    public TrafficSpeedMonitor(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public final String computeSpeedText() {
        // 获取当前已接收字节数
        long total = getUidRxBytes();
        // 当前时间
        long now = System.currentTimeMillis();

        // 计算时间差（秒）
        long delta = now - lastSampleTime;

        // Whole seconds by integer division; e.g. a 2 s gap and 4096 new bytes give 4 KB / 2 =
        // "2.00K/s".
        long elapsedSeconds = delta / 1000;

        // 计算速率并换算为 KB/s
        double kbps = (double) (total - lastTotalBytes) / 1024.0;
        double speed = kbps / (double) elapsedSeconds;

        // 更新上一次数据
        lastTotalBytes = total;
        lastSampleTime = now;

        // 格式化速度，保留两位小数
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return String.format("%s%s", decimalFormat.format(speed), "K/s");
    }

    public final long getUidRxBytes() {
        // 使用 TrafficStats 获取本应用接收的字节数（单位 byte），无法检测时返回 0
        long uidRxBytes = TrafficStats.getUidRxBytes(context.getApplicationInfo().uid);
        return (uidRxBytes == TrafficStats.UNSUPPORTED) ? 0 : uidRxBytes;
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // False when there is no active network or no connectivity service.
        return info != null && info.isConnected();
    }

    public static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager =
                (ConnectivityManager) BaseApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager == null) ? null : manager.getActiveNetworkInfo();
    }

    public void startMonitoring() {
        // Cancels any earlier timer, so only one timer keeps sending.
        stopMonitoring();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread; the message is handled on the Handler's
                // own thread.
                Message message = getHandler(TrafficSpeedMonitor.this).obtainMessage();
                message.what = 100;
                message.obj = getSpeedText(TrafficSpeedMonitor.this);
                getHandler(TrafficSpeedMonitor.this).sendMessage(message);
            }
        }, 1_000, 2_000); // 设置初始延迟为1000ms，之后每2000ms执行一次
    }


    public void stopMonitoring() {
        if (timer != null) {
            // A cancelled Timer cannot be rescheduled, so it is dropped and startMonitoring makes
            // a new one.
            timer.cancel();
            timer = null;
        }
    }
}
