/*
 * Adds the baby22 group's two activity routes to the map passed to loadInto, in the same pattern
 * as the other groups: a lowercased stored path, a null parameter-type map, priority -1 and extra
 * Integer.MIN_VALUE.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.bridarex.babypro2.activity.BabyPro2ConnectGuideActivity;
import com.bridarex.babypro2.activity.BabyPro2MainActivity;

import java.util.Map;

public class ARouter$$Group$$baby22 implements IRouteGroup {
  /**
   * Load route meta.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/baby22/BabyPro2ConnectGuideActivity", RouteMeta.build(RouteType.ACTIVITY, BabyPro2ConnectGuideActivity.class, "/baby22/babypro2connectguideactivity", "baby22", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby22/BabyPro2MainActivity", RouteMeta.build(RouteType.ACTIVITY, BabyPro2MainActivity.class, "/baby22/babypro2mainactivity", "baby22", null, -1, Integer.MIN_VALUE));
  }
}
