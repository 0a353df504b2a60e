/*
 * Adds one activity route to the reminder group's atlas.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.bridarex.reminder.activity.BlufiScanActivity;

import java.util.Map;

public class ARouter$$Group$$reminder implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // The key says SelsaRiaScanActivity, but the target class is BlufiScanActivity and the
    // lower-cased third argument names it too. Callers must use the key exactly as written here.
    atlas.put("/reminder/SelsaRiaScanActivity", RouteMeta.build(RouteType.ACTIVITY, BlufiScanActivity.class, "/reminder/blufiscanactivity", "reminder", null, -1, Integer.MIN_VALUE));
  }
}
