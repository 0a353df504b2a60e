/*
 * Maps the group name "baby4_tencent" to ARouter$$Group$$baby4_tencent. The key is underscored,
 * unlike this class's suffix baby4tencent.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$baby4tencent implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    routes.put("baby4_tencent", ARouter$$Group$$baby4_tencent.class);
  }
}
