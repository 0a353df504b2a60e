package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.bridarex.device_share.activity.DeviceShareManageActivity;

import java.util.Map;

public class ARouter$$Group$$smart_frame implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // The frame's share page is device_share's DeviceShareManageActivity (no SmartFrameShareManagerActivity stands).
    // The group is smart_frame with an underscore, unlike the class suffix smartframe. Paths must
    // start with the group name.
    atlas.put("/smart_frame/SmartFrameShareManagerActivity", RouteMeta.build(RouteType.ACTIVITY, DeviceShareManageActivity.class, "/smart_frame/smartframesharemanageractivity", "smart_frame", null, -1, Integer.MIN_VALUE));
  }
}
