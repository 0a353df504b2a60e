/*
 * Handles a notification-click broadcast by passing the deviceId and eventType extras, plus an
 * empty final argument, to JumpPushUtils.jumpPush.
 */
package com.bridarex.cn.aiothd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridarex.cn.aiothd.jpush.JumpPushUtils;

/**
 * 接收通知栏点击事件
 */
public class NotificationClickReceiver extends BroadcastReceiver {

    public final String tag = NotificationClickReceiver.class.getSimpleName();

    public Context context;

    public NotificationClickReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // A null intent is ignored. Absent extras come back from getStringExtra as null and are
        // passed on as they are.
        if(null != intent) {
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            String deviceId = intent.getStringExtra("deviceId");
            String eventType = intent.getStringExtra("eventType");
            JumpPushUtils.jumpPush(context, deviceId, eventType, "");
        }
    }
}
