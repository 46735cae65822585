/*
 * Fills the supplied route map with three activity destinations, all in group "jalrorix", each
 * keyed by its camel-case path.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.jalrorix.commonlib.share.WxShareActivity;
import com.valletix.appstudent.ui.web.BaseWebViewActivity;
import com.valletix.appstudent.ui.web.VideoPlayerActivity;

import java.util.Map;

public class ARouter$$Group$$jalrorix implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // Key and path argument differ only in case, e.g. "/jalrorix/openBaseWebView" versus
    // "/jalrorix/openbasewebview", while the group string "jalrorix" matches the key's first
    // segment.
    atlas.put("/jalrorix/openBaseWebView", RouteMeta.build(RouteType.ACTIVITY, BaseWebViewActivity.class, "/jalrorix/openbasewebview", "jalrorix", null, -1, Integer.MIN_VALUE));
    atlas.put("/jalrorix/showWxShare", RouteMeta.build(RouteType.ACTIVITY, WxShareActivity.class, "/jalrorix/showwxshare", "jalrorix", null, -1, Integer.MIN_VALUE));
    atlas.put("/jalrorix/openVideoPlayer", RouteMeta.build(RouteType.ACTIVITY, VideoPlayerActivity.class, "/jalrorix/openvideoplayer", "jalrorix", null, -1, Integer.MIN_VALUE));
  }
}
