/*
 * Maps the group name "baby3_tencent" to ARouter$$Group$$baby3_tencent. The key is underscored,
 * unlike this class's suffix baby3tencent.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$baby3tencent implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    routes.put("baby3_tencent", ARouter$$Group$$baby3_tencent.class);
  }
}
