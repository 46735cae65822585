package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.d.f;
import com.alibaba.android.arouter.facade.d.g;

import java.util.Map;

public class ARouter$$Root$$appstudent implements g {
  @Override
  public void loadInto(Map<String, Class<? extends f>> routes) {
    // Only the jalrorix group is mapped from this root.
    routes.put("jalrorix", ARouter$$Group$$jalrorix.class);
  }
}
