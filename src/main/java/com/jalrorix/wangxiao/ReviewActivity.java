package com.jalrorix.wangxiao;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Replay of a past class: its video (video_url) above the after-class report in review mode.
 * data is the lesson's entry arguments (JSON); their http_urls, when given, are the report's
 * requests, as for the live class.
 */
@Route(path = "/jalrorixWangXiao/reviewClass")
public class ReviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.video_frame, MediaVideoFragment.newInstance(video_url, 0, false))
                    .replace(R.id.live_frame, new KeHouReviewFragment())
                    .commit();
        }
    }

    @Override
    protected void parseIntent(Intent intent) {
        super.parseIntent(intent);
        String data = intent.getStringExtra("data");
        if (data == null) {
            return;
        }
        JsonObject args = new JsonParser().parse(data).getAsJsonObject();
        if (args.has("http_urls")) {
            for (Map.Entry<String, JsonElement> url : args.getAsJsonObject("http_urls").entrySet()) {
                http_urls.put(url.getKey(), url.getValue().getAsString());
            }
        }
    }

    /**
     * A replay submits nothing, so the report shows at once.
     */
    public boolean isSubmiting() {
        return false;
    }
}
