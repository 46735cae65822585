package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.b.a;
import com.alibaba.android.arouter.facade.d.f;
import com.alibaba.android.arouter.facade.enums.RouteType;
import com.valletix.appstudent.ui.web.BaseWebViewActivity;
import com.valletix.appstudent.ui.web.VideoPlayerActivity;

import java.util.Map;

public class ARouter$$Group$$jalrorix implements f {
  @Override
  public void loadInto(Map<String, a> atlas) {
    // Keys keep mixed case ("openBaseWebView"), while the path passed alongside is lowercased; the
    // key, not that copy, is what the map stores under.
    atlas.put("/jalrorix/openBaseWebView", a.a(RouteType.ACTIVITY, BaseWebViewActivity.class, "/jalrorix/openbasewebview", "jalrorix", null, -1, Integer.MIN_VALUE));
    atlas.put("/jalrorix/openVideoPlayer", a.a(RouteType.ACTIVITY, VideoPlayerActivity.class, "/jalrorix/openvideoplayer", "jalrorix", null, -1, Integer.MIN_VALUE));
  }
}
