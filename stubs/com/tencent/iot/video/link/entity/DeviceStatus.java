/*
 * Stand-in for the Tencent IoT Video SDK's DeviceStatus (native SDK, not served by any registry):
 * one entry of the camera's get_device_st reply, [{"type":"voice","status":0}]; status 0 means the
 * channel asked for is free.
 */
package com.tencent.iot.video.link.entity;

public class DeviceStatus {
    public String type;
    public int status;
}
