package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$appstudent implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    // The groups are the first part of the route paths: "/jalrorix/..." and "/jalrorixWangXiao/...".
    routes.put("jalrorix", ARouter$$Group$$jalrorix.class);
    routes.put("jalrorixWangXiao", ARouter$$Group$$jalrorixWangXiao.class);
  }
}
