/*
 * Registers six activity routes into the route map handed to loadInto, mapping each path key to a
 * RouteMeta that names the activity to open. A later lookup by that exact path then finds its
 * destination, and the class keeps no state between calls.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.bridarex.cn.aiothd.activity.ConfigWifiNewActivity;
import com.bridarex.cn.aiothd.activity.DeviceRenameNewActivity;
import com.bridarex.cn.aiothd.activity.InstructionsActivity;
import com.bridarex.cn.aiothd.activity.LoginActivity;
import com.bridarex.cn.aiothd.activity.MainActivity;
import com.bridarex.cn.aiothd.activity.MyFragmentBabyInfoActivity;

import java.util.Map;

public class ARouter$$Group$$app implements IRouteGroup {
  /**
   * Load route meta.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // Keys keep their mixed case, while the path stored inside the meta is the lowercased form.
    // All six entries share group app, a null parameter-type map, priority -1 and extra
    // Integer.MIN_VALUE.
    atlas.put("/app/ConfigWifiNewActivity", RouteMeta.build(RouteType.ACTIVITY, ConfigWifiNewActivity.class, "/app/configwifinewactivity", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/DeviceRenameNewActivity", RouteMeta.build(RouteType.ACTIVITY, DeviceRenameNewActivity.class, "/app/devicerenamenewactivity", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/InstructionsActivity", RouteMeta.build(RouteType.ACTIVITY, InstructionsActivity.class, "/app/instructionsactivity", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/LoginActivity", RouteMeta.build(RouteType.ACTIVITY, LoginActivity.class, "/app/loginactivity", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/MainActivity", RouteMeta.build(RouteType.ACTIVITY, MainActivity.class, "/app/mainactivity", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/MyFragmentBabyInfoActivity", RouteMeta.build(RouteType.ACTIVITY, MyFragmentBabyInfoActivity.class, "/app/myfragmentbabyinfoactivity", "app", null, -1, Integer.MIN_VALUE));
  }
}
