/*
 * Maps the group name "baby2_tencent" to ARouter$$Group$$baby2_tencent. The key is underscored,
 * unlike this class's suffix baby2tencent.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$baby2tencent implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    routes.put("baby2_tencent", ARouter$$Group$$baby2_tencent.class);
  }
}
