/*
 * Shows one of three status panels for a device alias, with a horizontal list of routes below
 * them. The panels are a prepared panel whose button closes the screen, and two error panels that
 * also start a red blink. The state and alias arrive first as intent extras and later as
 * AssignAliasBean events from EventBus. Both paths store them in assignState and alias, then call
 * showAssignState, which picks the panel. The activity registers with EventBus in onCreate, after
 * the views exist and the first state is shown, and unregisters in onDestroy.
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
import android.widget.TextView;

import com.valletix.appstudent.R;
import com.valletix.appstudent.holder.AssignAliasBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AssistInterruptActivity extends RouteListActivity {
    private ConstraintLayout preparedLayout;
    private ConstraintLayout spaceErrorLayout;
    private ConstraintLayout routeErrorLayout;
    private TextView preparedAliasText;
    private TextView spaceAliasText;
    private TextView routeAliasText;

    /**
     * Last state code received. Only 1, 3 and 4 change the display; any other value leaves the
     * current panels as they are.
     */
    private int assignState;
    private String alias;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assist_interrupt);
        initViews();
        handleIntent(getIntent());
        // Registration comes after initViews because onState writes straight into the bound views.
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        preparedLayout = findViewById(R.id.stu_device_prepared);
        spaceErrorLayout = findViewById(R.id.stu_device_space_error);
        routeErrorLayout = findViewById(R.id.stu_device_route_error);
        preparedAliasText = findViewById(R.id.stu_device_alias_prepared);
        Button preparedButton = findViewById(R.id.stu_device_button_prepared);
        spaceAliasText = findViewById(R.id.stu_device_space_alias_error);
        routeAliasText = findViewById(R.id.stu_device_route_alias_error);
        RecyclerView recyclerView = findViewById(R.id.stu_device_route_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The route list is filled once here from loadRoutes, and later states do not change it.
        recyclerView.setAdapter(new RouteAdapter(loadRoutes()));
        preparedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void handleIntent(Intent intent) {
        // The default 0 matches no case in showAssignState, so a missing extra leaves the panels as the
        // layout defines them.
        assignState = intent.getIntExtra("assignState", 0);
        alias = intent.getStringExtra("alias");
        showAssignState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onState(AssignAliasBean aliasBean) {
        assignState = aliasBean.getAssignState();
        alias = aliasBean.getAlias();
        showAssignState();
    }

    /**
     * For example, state 3 shows the space error panel with its blink, while state 2 matches no
     * case and keeps whichever panel was shown before.
     */
    public void showAssignState() {
        switch (assignState) {
            case 1:
                showPrepared(alias);
                break;
            case 3:
                showSpaceError(alias);
                break;
            case 4:
                showRouteError(alias);
                break;
        }
    }

    private void showPrepared(String alias) {
        // Hiding all three first leaves exactly one panel visible after each switch, for example
        // from a space error back to prepared.
        hideAllLayouts();
        preparedLayout.setVisibility(View.VISIBLE);
        preparedAliasText.setText(alias);
    }

    private void showSpaceError(String alias) {
        hideAllLayouts();
        spaceErrorLayout.setVisibility(View.VISIBLE);
        spaceAliasText.setText(alias);
        startBlinkRed(spaceErrorLayout);
    }

    private void showRouteError(String alias) {
        hideAllLayouts();
        routeErrorLayout.setVisibility(View.VISIBLE);
        routeAliasText.setText(alias);
        startBlinkRed(routeErrorLayout);
    }

    private void hideAllLayouts() {
        preparedLayout.setVisibility(View.GONE);
        spaceErrorLayout.setVisibility(View.GONE);
        routeErrorLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the register call in onCreate, so EventBus drops its reference to this
        // activity once it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
