/*
 * Maps the group name "baby22" to ARouter$$Group$$baby22. This class's suffix is babypro2, so the
 * key cannot be derived from it.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$babypro2 implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    routes.put("baby22", ARouter$$Group$$baby22.class);
  }
}
