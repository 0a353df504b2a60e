/*
 * Fills a caller-supplied atlas with the ten activity routes of the chair group. Each route is
 * keyed by a path that starts with /chair/ and is built as an ACTIVITY RouteMeta for one chair
 * activity class. All ten entries pass the same trailing arguments: group "chair", a null
 * parameter map, -1 and Integer.MIN_VALUE. ARouter$$Root$$chair maps the group name "chair" to
 * this class, so a lookup by that group name leads to this loadInto.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.bridarex.chair.activity.ChairCalendarActivity;
import com.bridarex.chair.activity.ChairCameraInfoActivity;
import com.bridarex.chair.activity.ChairCameraLinkGuideActivity;
import com.bridarex.chair.activity.ChairConfigWifiActivity;
import com.bridarex.chair.activity.ChairConnectResetActivity;
import com.bridarex.chair.activity.ChairFMListActivity;
import com.bridarex.chair.activity.ChairFMPlayDetailActivity;
import com.bridarex.chair.activity.ChairFirmwareUpdateNewActivity;
import com.bridarex.chair.activity.ChairFmActivity;
import com.bridarex.chair.activity.ChairMTimerCloseActivity;

import java.util.Map;

public class ARouter$$Group$$chair implements IRouteGroup {
  /**
   * Only adds entries and leaves other keys in the atlas untouched. Because Map.put overwrites, a
   * key equal to one of these paths ends up holding whichever value was put last.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // The key keeps the class-name casing, /chair/ChairCalendarActivity, while the third argument
    // is the same path lower-cased, /chair/chaircalendaractivity.
    atlas.put("/chair/ChairCalendarActivity", RouteMeta.build(RouteType.ACTIVITY, ChairCalendarActivity.class, "/chair/chaircalendaractivity", "chair", null, -1, Integer.MIN_VALUE));
    atlas.put("/chair/ChairCameraInfoActivity", RouteMeta.build(RouteType.ACTIVITY, ChairCameraInfoActivity.class, "/chair/chaircamerainfoactivity", "chair", null, -1, Integer.MIN_VALUE));
    atlas.put("/chair/ChairCameraLinkGuideActivity", RouteMeta.build(RouteType.ACTIVITY, ChairCameraLinkGuideActivity.class, "/chair/chaircameralinkguideactivity", "chair", null, -1, Integer.MIN_VALUE));
    atlas.put("/chair/ChairConfigWifiActivity", RouteMeta.build(RouteType.ACTIVITY, ChairConfigWifiActivity.class, "/chair/chairconfigwifiactivity", "chair", null, -1, Integer.MIN_VALUE));
    atlas.put("/chair/ChairConnectResetActivity", RouteMeta.build(RouteType.ACTIVITY, ChairConnectResetActivity.class, "/chair/chairconnectresetactivity", "chair", null, -1, Integer.MIN_VALUE));
    // ChairFMListActivity and ChairFmActivity differ in the case of "FM". Map keys are
    // case-sensitive, so each route must be requested with its exact casing.
    atlas.put("/chair/ChairFMListActivity", RouteMeta.build(RouteType.ACTIVITY, ChairFMListActivity.class, "/chair/chairfmlistactivity", "chair", null, -1, Integer.MIN_VALUE));
    atlas.put("/chair/ChairFMPlayDetailActivity", RouteMeta.build(RouteType.ACTIVITY, ChairFMPlayDetailActivity.class, "/chair/chairfmplaydetailactivity", "chair", null, -1, Integer.MIN_VALUE));
    // The key adds no "New" beyond the class name, so it matches ChairFirmwareUpdateNewActivity as
    // written.
    atlas.put("/chair/ChairFirmwareUpdateNewActivity", RouteMeta.build(RouteType.ACTIVITY, ChairFirmwareUpdateNewActivity.class, "/chair/chairfirmwareupdatenewactivity", "chair", null, -1, Integer.MIN_VALUE));
    atlas.put("/chair/ChairFmActivity", RouteMeta.build(RouteType.ACTIVITY, ChairFmActivity.class, "/chair/chairfmactivity", "chair", null, -1, Integer.MIN_VALUE));
    atlas.put("/chair/ChairMTimerCloseActivity", RouteMeta.build(RouteType.ACTIVITY, ChairMTimerCloseActivity.class, "/chair/chairmtimercloseactivity", "chair", null, -1, Integer.MIN_VALUE));
  }
}
