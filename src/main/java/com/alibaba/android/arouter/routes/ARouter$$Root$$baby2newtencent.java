/*
 * Maps the group name "baby2new_tencent" to its group class. Note the underscore, which this
 * class's suffix baby2newtencent lacks.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$baby2newtencent implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    routes.put("baby2new_tencent", ARouter$$Group$$baby2new_tencent.class);
  }
}
