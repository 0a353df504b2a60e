/*
 * Maps the group name "babypro_tencent" to ARouter$$Group$$babypro_tencent, whose loadInto
 * registers that group's single activity route.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$babyprotencent implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    routes.put("babypro_tencent", ARouter$$Group$$babypro_tencent.class);
  }
}
