/*
 * Fills a route map with the baby_pro group's twenty activity routes and two fragment routes, each
 * keyed by a "/baby_pro/..." path. The set largely mirrors the baby group under a BabyPro prefix,
 * but its two fragment keys resolve to classes from package app.monitor. loadInto holds no state
 * and reads nothing from the map. It only adds or replaces these twenty-two keys, so it can run
 * before or after other groups without touching their entries.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.bridarex.babypro.activity.BabyProCameraInfoActivity;
import com.bridarex.babypro.activity.BabyProConfigWifiActivity;
import com.bridarex.babypro.activity.BabyProConnectResetActivity;
import com.bridarex.babypro.activity.BabyProCryingActivity;
import com.bridarex.babypro.activity.BabyProDailyMomentActivity;
import com.bridarex.babypro.activity.BabyProDeviceSetActivity;
import com.bridarex.babypro.activity.BabyProEveryDayClipsPicActivity;
import com.bridarex.babypro.activity.BabyProFMListActivity;
import com.bridarex.babypro.activity.BabyProFMPlayDetailActivity;
import com.bridarex.babypro.activity.BabyProFMTimerCloseActivity;
import com.bridarex.babypro.activity.BabyProFenceActivity;
import com.bridarex.babypro.activity.BabyProFirmwareUpdateAlphaInfoActivity;
import com.bridarex.babypro.activity.BabyProFirmwareUpdateNewActivity;
import com.bridarex.babypro.activity.BabyProInfoActivity;
import com.bridarex.babypro.activity.BabyProInfoNickActivity;
import com.bridarex.babypro.activity.BabyProMainActivity;
import com.bridarex.babypro.activity.BabyProMessageNotifyActivity;
import com.bridarex.babypro.activity.BabyProNurseryRhymesTimeActivity;
import com.bridarex.babypro.activity.BabyProSettingActivity;
import com.bridarex.babypro.activity.BabyProSleepCheckActivity;

import java.util.Map;

import app.monitor.BabyMusicFragment;
import app.monitor.BabyFmFragment;

/**
 * Implements IRouteGroup, so the router obtains every baby_pro route through the one loadInto
 * method. A new baby_pro screen needs a line in that method before it can be reached by path.
 */
public class ARouter$$Group$$baby_pro implements IRouteGroup {
  /**
   * Load route meta.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // Every entry passes the same last four arguments to RouteMeta.build: group "baby_pro", a null
    // parameter-type map so no typed parameters are recorded, priority -1 and extra
    // Integer.MIN_VALUE. The third argument is the key lowercased, e.g.
    // "/baby_pro/BabyProCameraInfoActivity" becomes "/baby_pro/babyprocamerainfoactivity", so a
    // new route needs both forms.
    atlas.put("/baby_pro/BabyProCameraInfoActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProCameraInfoActivity.class, "/baby_pro/babyprocamerainfoactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProConfigWifiActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProConfigWifiActivity.class, "/baby_pro/babyproconfigwifiactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProConnectResetActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProConnectResetActivity.class, "/baby_pro/babyproconnectresetactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProCryingActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProCryingActivity.class, "/baby_pro/babyprocryingactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProDailyMomentActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProDailyMomentActivity.class, "/baby_pro/babyprodailymomentactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProDeviceSetActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProDeviceSetActivity.class, "/baby_pro/babyprodevicesetactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProEveryDayClipsPicActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProEveryDayClipsPicActivity.class, "/baby_pro/babyproeverydayclipspicactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProFMListActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProFMListActivity.class, "/baby_pro/babyprofmlistactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProFMPlayDetailActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProFMPlayDetailActivity.class, "/baby_pro/babyprofmplaydetailactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProFMTimerCloseActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProFMTimerCloseActivity.class, "/baby_pro/babyprofmtimercloseactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProFenceActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProFenceActivity.class, "/baby_pro/babyprofenceactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    // The baby group's connect-guide and alpha firmware-update activities have no BabyPro routes
    // here, only this alpha info screen. Code that switches between the two groups by prefix
    // cannot assume every baby path exists in baby_pro.
    atlas.put("/baby_pro/BabyProFirmwareUpdateAlphaInfoActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProFirmwareUpdateAlphaInfoActivity.class, "/baby_pro/babyprofirmwareupdatealphainfoactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProFirmwareUpdateNewActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProFirmwareUpdateNewActivity.class, "/baby_pro/babyprofirmwareupdatenewactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProInfoActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProInfoActivity.class, "/baby_pro/babyproinfoactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProInfoNickActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProInfoNickActivity.class, "/baby_pro/babyproinfonickactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    // Keys are distinct within this method, and Map.put replaces the value on a duplicate key, so
    // reusing a key here would keep only the later destination.
    atlas.put("/baby_pro/BabyProMainActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProMainActivity.class, "/baby_pro/babypromainactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProMessageNotifyActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProMessageNotifyActivity.class, "/baby_pro/babypromessagenotifyactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProNurseryRhymesTimeActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProNurseryRhymesTimeActivity.class, "/baby_pro/babypronurseryrhymestimeactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProSettingActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProSettingActivity.class, "/baby_pro/babyprosettingactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    atlas.put("/baby_pro/BabyProSleepCheckActivity", RouteMeta.build(RouteType.ACTIVITY, BabyProSleepCheckActivity.class, "/baby_pro/babyprosleepcheckactivity", "baby_pro", null, -1, Integer.MIN_VALUE));
    // BabyMusicFragment is stored under a key ending in TableAppeaseMusicFragment, so lookups must
    // use that key rather than the class name. As a FRAGMENT route, resolving it gives the caller
    // a fragment object instead of starting an activity.
    atlas.put("/baby_pro/BabyProTableAppeaseMusicFragment", RouteMeta.build(RouteType.FRAGMENT, BabyMusicFragment.class, "/baby_pro/babyprotableappeasemusicfragment", "baby_pro", null, -1, Integer.MIN_VALUE));
    // This BabyFmFragment comes from package app.monitor, not the baby group's class with the same
    // simple name. Keeping them in separate files keeps the two imports from clashing.
    atlas.put("/baby_pro/BabyProTableFMFragment", RouteMeta.build(RouteType.FRAGMENT, BabyFmFragment.class, "/baby_pro/babyprotablefmfragment", "baby_pro", null, -1, Integer.MIN_VALUE));
  }
}
