/*
 * Maps the group name "baby_pro" to ARouter$$Group$$baby_pro. The key differs from this class's
 * suffix babypro.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$babypro implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    routes.put("baby_pro", ARouter$$Group$$baby_pro.class);
  }
}
