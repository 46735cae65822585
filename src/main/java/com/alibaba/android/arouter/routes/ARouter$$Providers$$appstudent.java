package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.b.a;
import com.alibaba.android.arouter.facade.d.e;

import java.util.Map;

/**
 * Registers no providers; loadInto leaves the given map unchanged.
 */
public class ARouter$$Providers$$appstudent implements e {
  @Override
  public void loadInto(Map<String, a> providers) {
  }
}
