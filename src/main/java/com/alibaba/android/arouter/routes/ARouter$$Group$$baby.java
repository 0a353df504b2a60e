/*
 * Fills a route map with the baby group's twenty-three activity routes and two fragment routes,
 * each keyed by a "/baby/..." path and pointing at a class from one of two packages. loadInto only
 * writes into the map it is given and keeps nothing between calls, so calling it again overwrites
 * the same twenty-five keys with fresh entries built from the same values. Lookups must use the
 * exact key string, capitals included, because Map keys match case-sensitively.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.landador.obvera.activity.BabyCameraInfoActivity;
import com.landador.obvera.activity.BabyConfigWifiActivity;
import com.landador.obvera.activity.BabyConnectGuideActivity;
import com.landador.obvera.activity.BabyConnectResetActivity;
import com.landador.obvera.activity.BabyCryingActivity;
import com.landador.obvera.activity.BabyDailyMomentActivity;
import com.landador.obvera.activity.GalraRaSetActivity;
import com.landador.obvera.activity.BabyEveryDayClipsPicActivity;
import com.landador.obvera.activity.BabyFMListActivity;
import com.landador.obvera.activity.BabyFMPlayDetailActivity;
import com.landador.obvera.activity.BabyFMTimerCloseActivity;
import com.landador.obvera.activity.BabyFenceActivity;
import com.landador.obvera.activity.BabyFirmwareUpdateAlphaActivity;
import com.landador.obvera.activity.BabyFirmwareUpdateAlphaInfoActivity;
import com.landador.obvera.activity.BabyFirmwareUpdateNewActivity;
import com.landador.obvera.activity.BabyInfoActivity;
import com.landador.obvera.activity.BabyInfoNickActivity;
import com.landador.obvera.activity.BabyMainActivity;
import com.landador.obvera.activity.BabyMessageNotifyActivity;
import com.landador.obvera.activity.BabyNurseryRhymesTimeActivity;
import com.landador.obvera.activity.BabyPlayBackActivity;
import com.landador.obvera.activity.BabySettingActivity;
import com.landador.obvera.activity.BabySleepCheckActivity;

import java.util.Map;

import app.baby.AppeaseMusicFragment;
import app.baby.BabyFmFragment;

/**
 * Implements IRouteGroup, whose single loadInto call hands the router every route of the baby
 * group at once. Routes of other groups are neither read nor changed here.
 */
public class ARouter$$Group$$baby implements IRouteGroup {
  /**
   * Load route meta.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // Every entry follows one pattern: the map key is the route path, and RouteMeta.build gets the
    // route type, the destination class, a lowercased copy of the path, group "baby", a null
    // parameter-type map, priority -1 and extra Integer.MIN_VALUE. ARouter by default takes a
    // path's first segment as its group, so a new key added here has to start with /baby/ to be
    // reached through this file.
    atlas.put("/baby/BabyCameraInfoActivity", RouteMeta.build(RouteType.ACTIVITY, BabyCameraInfoActivity.class, "/baby/babycamerainfoactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyConfigWifiActivity", RouteMeta.build(RouteType.ACTIVITY, BabyConfigWifiActivity.class, "/baby/babyconfigwifiactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyConnectGuideActivity", RouteMeta.build(RouteType.ACTIVITY, BabyConnectGuideActivity.class, "/baby/babyconnectguideactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyConnectResetActivity", RouteMeta.build(RouteType.ACTIVITY, BabyConnectResetActivity.class, "/baby/babyconnectresetactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyCryingActivity", RouteMeta.build(RouteType.ACTIVITY, BabyCryingActivity.class, "/baby/babycryingactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyDailyMomentActivity", RouteMeta.build(RouteType.ACTIVITY, BabyDailyMomentActivity.class, "/baby/babydailymomentactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/GalraRaSetActivity", RouteMeta.build(RouteType.ACTIVITY, GalraRaSetActivity.class, "/baby/babydevicesetactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyEveryDayClipsPicActivity", RouteMeta.build(RouteType.ACTIVITY, BabyEveryDayClipsPicActivity.class, "/baby/babyeverydayclipspicactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyFMListActivity", RouteMeta.build(RouteType.ACTIVITY, BabyFMListActivity.class, "/baby/babyfmlistactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyFMPlayDetailActivity", RouteMeta.build(RouteType.ACTIVITY, BabyFMPlayDetailActivity.class, "/baby/babyfmplaydetailactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyFMTimerCloseActivity", RouteMeta.build(RouteType.ACTIVITY, BabyFMTimerCloseActivity.class, "/baby/babyfmtimercloseactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyFenceActivity", RouteMeta.build(RouteType.ACTIVITY, BabyFenceActivity.class, "/baby/babyfenceactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyFirmwareUpdateAlphaActivity", RouteMeta.build(RouteType.ACTIVITY, BabyFirmwareUpdateAlphaActivity.class, "/baby/babyfirmwareupdatealphaactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyFirmwareUpdateAlphaInfoActivity", RouteMeta.build(RouteType.ACTIVITY, BabyFirmwareUpdateAlphaInfoActivity.class, "/baby/babyfirmwareupdatealphainfoactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyFirmwareUpdateNewActivity", RouteMeta.build(RouteType.ACTIVITY, BabyFirmwareUpdateNewActivity.class, "/baby/babyfirmwareupdatenewactivity", "baby", null, -1, Integer.MIN_VALUE));
    // Map.put replaces the value on a duplicate key, so a second line reusing an existing key here
    // would silently drop the earlier destination. Each key in this method is currently distinct.
    atlas.put("/baby/BabyInfoActivity", RouteMeta.build(RouteType.ACTIVITY, BabyInfoActivity.class, "/baby/babyinfoactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyInfoNickActivity", RouteMeta.build(RouteType.ACTIVITY, BabyInfoNickActivity.class, "/baby/babyinfonickactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyMainActivity", RouteMeta.build(RouteType.ACTIVITY, BabyMainActivity.class, "/baby/babymainactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyMessageNotifyActivity", RouteMeta.build(RouteType.ACTIVITY, BabyMessageNotifyActivity.class, "/baby/babymessagenotifyactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyNurseryRhymesTimeActivity", RouteMeta.build(RouteType.ACTIVITY, BabyNurseryRhymesTimeActivity.class, "/baby/babynurseryrhymestimeactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabyPlayBackActivity", RouteMeta.build(RouteType.ACTIVITY, BabyPlayBackActivity.class, "/baby/babyplaybackactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabySettingActivity", RouteMeta.build(RouteType.ACTIVITY, BabySettingActivity.class, "/baby/babysettingactivity", "baby", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby/BabySleepCheckActivity", RouteMeta.build(RouteType.ACTIVITY, BabySleepCheckActivity.class, "/baby/babysleepcheckactivity", "baby", null, -1, Integer.MIN_VALUE));
    // Fragment routes use RouteType.FRAGMENT, so resolving them gives the caller a fragment
    // instance to place, where activity routes start a screen. AppeaseMusicFragment sits under a
    // key naming BabyTableAppeaseMusicFragment, so search for it by key rather than by class name.
    atlas.put("/baby/BabyTableAppeaseMusicFragment", RouteMeta.build(RouteType.FRAGMENT, AppeaseMusicFragment.class, "/baby/babytableappeasemusicfragment", "baby", null, -1, Integer.MIN_VALUE));
    // This BabyFmFragment comes from package app.baby; the baby_pro group registers a different class
    // with the same simple name from package app.monitor.
    atlas.put("/baby/BabyTableFMFragment", RouteMeta.build(RouteType.FRAGMENT, BabyFmFragment.class, "/baby/babytablefmfragment", "baby", null, -1, Integer.MIN_VALUE));
  }
}
