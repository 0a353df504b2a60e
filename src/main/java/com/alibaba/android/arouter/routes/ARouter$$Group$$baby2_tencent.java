/*
 * Registers the single activity route "/baby2_tencent/Baby2MainActivity" into the supplied map.
 * The group name, underscore included, matches the key's first segment exactly, so the two stay
 * aligned.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.bridarex.baby2.activity.Baby2MainActivity;

import java.util.Map;

public class ARouter$$Group$$baby2_tencent implements IRouteGroup {
  /**
   * Load route meta.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/baby2_tencent/Baby2MainActivity", RouteMeta.build(RouteType.ACTIVITY, Baby2MainActivity.class, "/baby2_tencent/baby2mainactivity", "baby2_tencent", null, -1, Integer.MIN_VALUE));
  }
}
