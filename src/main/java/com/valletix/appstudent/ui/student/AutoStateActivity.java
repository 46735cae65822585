/*
 * Shows one of two error panels, a space error or a route error, each with a red blink, above a
 * horizontal list of routes. The close button ends the screen. The error code comes from the
 * "errorState" extra when the activity is created. It is read again in onNewIntent when Android
 * delivers a new intent to the running instance, so the panel switches in place.
 */
package com.valletix.appstudent.ui.student;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.valletix.appstudent.R;

public class AutoStateActivity extends RouteListActivity {
    private ConstraintLayout spaceErrorLayout;
    private ConstraintLayout routeErrorLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_state);
        initViews();
        handleIntent(getIntent());
    }

    private void initViews() {
        spaceErrorLayout = findViewById(R.id.stu_today_space_error);
        routeErrorLayout = findViewById(R.id.stu_today_route_error);
        Button spaceErrorClose = findViewById(R.id.stu_today_space_button);
        RecyclerView routeListView = findViewById(R.id.stu_today_route_list);
        routeListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The route list is filled once from loadRoutes when the views are set up; a new intent
        // does not reload it.
        routeListView.setAdapter(new RouteAdapter(loadRoutes()));
        spaceErrorClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A missing extra defaults to 1, so the space error panel is what shows when no code is
        // given.
        int errorState = intent.getIntExtra("errorState", 1);
        showErrorState(errorState);
    }

    /**
     * Only 1 and 2 are handled. For example, 2 hides the space panel, shows the route panel and
     * blinks it. Any other value changes no visibility and starts no blink.
     */
    public void showErrorState(int errorState) {
        if (errorState == 1) {
            spaceErrorLayout.setVisibility(View.VISIBLE);
            routeErrorLayout.setVisibility(View.GONE);
            startBlinkRed(spaceErrorLayout);
        } else if (errorState == 2) {
            spaceErrorLayout.setVisibility(View.GONE);
            routeErrorLayout.setVisibility(View.VISIBLE);
            startBlinkRed(routeErrorLayout);
        }
    }
}
