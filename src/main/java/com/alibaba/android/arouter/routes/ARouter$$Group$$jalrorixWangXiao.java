package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.b.a;
import com.alibaba.android.arouter.facade.d.f;
import com.alibaba.android.arouter.facade.enums.RouteType;
import com.jalrorix.wangxiao.ExerciseReviewActivity;
import com.jalrorix.wangxiao.ReviewActivity;
import com.jalrorix.wangxiao.VerifyExerciseActivity;
import com.jalrorix.wangxiao.WangXiaoActivity;

import java.util.Map;

public class ARouter$$Group$$jalrorixWangXiao implements f {
  @Override
  public void loadInto(Map<String, a> atlas) {
    // Keys start with "/jalrorixWangXiao/", while the group argument is lowercased
    // "namiboxwangxiao"; keep both spellings matching across all four entries. Map.put overwrites,
    // so a repeated key would silently replace an earlier route.
    atlas.put("/jalrorixWangXiao/exerciseReview", a.a(RouteType.ACTIVITY, ExerciseReviewActivity.class, "/namiboxwangxiao/exercisereview", "namiboxwangxiao", null, -1, Integer.MIN_VALUE));
    atlas.put("/jalrorixWangXiao/openClass", a.a(RouteType.ACTIVITY, WangXiaoActivity.class, "/namiboxwangxiao/openclass", "namiboxwangxiao", null, -1, Integer.MIN_VALUE));
    atlas.put("/jalrorixWangXiao/reviewClass", a.a(RouteType.ACTIVITY, ReviewActivity.class, "/namiboxwangxiao/reviewclass", "namiboxwangxiao", null, -1, Integer.MIN_VALUE));
    atlas.put("/jalrorixWangXiao/verifyExercise", a.a(RouteType.ACTIVITY, VerifyExerciseActivity.class, "/namiboxwangxiao/verifyexercise", "namiboxwangxiao", null, -1, Integer.MIN_VALUE));
  }
}
