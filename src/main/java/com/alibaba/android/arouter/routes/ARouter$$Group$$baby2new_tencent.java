/*
 * Puts one activity route for the baby2new_tencent group into the given map, keyed by its
 * mixed-case path. Its meta holds the lowercased path and the same priority and extra as every
 * other group.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.bridarex.baby2new.activity.Baby2NewMainActivity;

import java.util.Map;

public class ARouter$$Group$$baby2new_tencent implements IRouteGroup {
  /**
   * Load route meta.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/baby2new_tencent/Baby2NewMainActivity", RouteMeta.build(RouteType.ACTIVITY, Baby2NewMainActivity.class, "/baby2new_tencent/baby2newmainactivity", "baby2new_tencent", null, -1, Integer.MIN_VALUE));
  }
}
