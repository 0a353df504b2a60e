/*
 * Registers one activity route for the babypro_tencent group: loadInto puts into the caller's
 * atlas a RouteMeta that points the path at BabyProTencentMainActivity.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.bridarex.babyprotencent.activity.BabyProTencentMainActivity;

import java.util.Map;

public class ARouter$$Group$$babypro_tencent implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // The key keeps the class's mixed case, while the third argument is the same path in lower
    // case.
    atlas.put("/babypro_tencent/BabyProTencentMainActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProTencentMainActivity.class, "/babypro_tencent/babyprotencentmainactivity", "babypro_tencent", null, -1, Integer.MIN_VALUE));
  }
}
