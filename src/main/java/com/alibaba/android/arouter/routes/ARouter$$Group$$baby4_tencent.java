/*
 * Fills the route map with the single baby4_tencent activity route. As in the other one-entry
 * groups, the key's first segment and the group argument carry the same name.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.bridarex.baby4.activity.Baby4MainActivity;

import java.util.Map;

public class ARouter$$Group$$baby4_tencent implements IRouteGroup {
  /**
   * Load route meta.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/baby4_tencent/Baby4MainActivity", RouteMeta.build(RouteType.ACTIVITY, Baby4MainActivity.class, "/baby4_tencent/baby4mainactivity", "baby4_tencent", null, -1, Integer.MIN_VALUE));
  }
}
