/*
 * Registers the baby3_tencent group's two activity routes into the supplied map, building new
 * RouteMeta objects on each call. An entry already stored under the same key is overwritten, and
 * since every group uses its own path prefix, the order in which group files run does not change
 * the result.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.bridarex.baby3.activity.Baby3ConnectGuideActivity;
import com.bridarex.baby3.activity.Baby3MainActivity;

import java.util.Map;

public class ARouter$$Group$$baby3_tencent implements IRouteGroup {
  /**
   * Load route meta.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/baby3_tencent/Baby3ConnectGuideActivity", RouteMeta.build(RouteType.ACTIVITY, Baby3ConnectGuideActivity.class, "/baby3_tencent/baby3connectguideactivity", "baby3_tencent", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby3_tencent/Baby3MainActivity", RouteMeta.build(RouteType.ACTIVITY, Baby3MainActivity.class, "/baby3_tencent/baby3mainactivity", "baby3_tencent", null, -1, Integer.MIN_VALUE));
  }
}
