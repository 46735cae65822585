/*
 * A review-mode variant of KeHouFragment: it adds a back button, hides the fifth tab, the second
 * tab bar and the progress views, and opens on the first tab. While the ReviewActivity host is
 * still submitting, a loading view covers the content until a ReviewSubmitEvent arrives.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.jalrorix.wangxiao.adapter.WxScoreAdapter;
import com.jalrorix.wangxiao.event.ReviewSubmitEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KeHouReviewFragment extends KeHouFragment {
    View loadingView;
    View contentView;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.loading_layout);
        contentView = view.findViewById(R.id.content_layout);
        View back = view.findViewById(R.id.kehou_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        // Casts the host directly, so this fragment must sit inside a ReviewActivity.
        if (((ReviewActivity) activity).isSubmiting()) {
            loadingView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void initData() {
        selectTab(0);
    }

    @Override
    protected void initView(View root) {
        super.initView(root);
        tabs[4].setVisibility(View.GONE);
        tabLayout2.setVisibility(View.GONE);
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, so the views can be changed here; it
     * reverses the loading state set in onViewCreated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSubmit(ReviewSubmitEvent event) {
        loadingView.setVisibility(View.INVISIBLE);
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the rate text and bar instead of showing progress; the score is ignored.
     */
    @Override
    protected void updateProgress(int score) {
        tvRate.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void setScoreAdapter(WxScoreAdapter scoreAdapter) {
        // Ignores the adapter passed in and builds one with the true flag, the class score details
        // and the room data.
        super.setScoreAdapter(new WxScoreAdapter(activity, true, classScoreData.scoreDetails, activity.getRoomData()));
    }
}
