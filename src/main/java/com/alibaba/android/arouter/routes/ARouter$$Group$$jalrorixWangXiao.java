package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.jalrorix.wangxiao.ExerciseReviewActivity;
import com.jalrorix.wangxiao.ReviewActivity;
import com.jalrorix.wangxiao.VerifyExerciseActivity;
import com.jalrorix.wangxiao.WangXiaoActivity;

import java.util.Map;

public class ARouter$$Group$$jalrorixWangXiao implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // Keys start with "/jalrorixWangXiao/", while the group argument is the lowercased
    // "jalrorixwangxiao"; keep both spellings matching across all four entries. Map.put overwrites,
    // so a repeated key would silently replace an earlier route.
    atlas.put("/jalrorixWangXiao/exerciseReview", RouteMeta.build(RouteType.ACTIVITY, ExerciseReviewActivity.class, "/jalrorixwangxiao/exercisereview", "jalrorixwangxiao", null, -1, Integer.MIN_VALUE));
    atlas.put("/jalrorixWangXiao/openClass", RouteMeta.build(RouteType.ACTIVITY, WangXiaoActivity.class, "/jalrorixwangxiao/openclass", "jalrorixwangxiao", null, -1, Integer.MIN_VALUE));
    atlas.put("/jalrorixWangXiao/reviewClass", RouteMeta.build(RouteType.ACTIVITY, ReviewActivity.class, "/jalrorixwangxiao/reviewclass", "jalrorixwangxiao", null, -1, Integer.MIN_VALUE));
    atlas.put("/jalrorixWangXiao/verifyExercise", RouteMeta.build(RouteType.ACTIVITY, VerifyExerciseActivity.class, "/jalrorixwangxiao/verifyexercise", "jalrorixwangxiao", null, -1, Integer.MIN_VALUE));
  }
}
