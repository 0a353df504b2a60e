/*
 * Maps the group name "smart_frame" to ARouter$$Group$$smart_frame. The key is underscored, unlike
 * this class's suffix smartframe.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$smartframe implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    routes.put("smart_frame", ARouter$$Group$$smart_frame.class);
  }
}
