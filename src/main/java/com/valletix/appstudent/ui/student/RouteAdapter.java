/*
 * Lists route names as underlined, tappable text. Tapping a name posts a RouteHolder wrapping that
 * route on the default EventBus, so whichever subscriber listens for RouteHolder handles the
 * choice. Creating and binding a row go through inflateHolder and bindRoute, which the
 * RecyclerView callbacks call unchanged.
 */
package com.valletix.appstudent.ui.student;

import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletix.appstudent.R;
import com.valletix.appstudent.holder.RouteHolder;
import com.valletix.appstudent.model.KeyNamePair;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.RouteViewHolder> {
    private List<KeyNamePair> routes;

    @NonNull
    @Override
    public RouteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    RouteAdapter(List<KeyNamePair> routes) {
        this.routes = routes;
    }

    @NonNull
    public RouteViewHolder inflateHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stu_route, parent, false);
        return new RouteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RouteViewHolder holder, int position) {
        bindRoute(holder, position);
    }

    public void bindRoute(@NonNull RouteViewHolder holder, int position) {
        // The click listener captures this route object rather than the position, so a tap reports
        // the route the row showed when it was last bound.
        KeyNamePair route = routes.get(position);
        holder.nameText.setText(route.name);
        // setFlags replaces every paint flag with underline alone, which drops anti-aliasing; the
        // next line turns it back on.
        holder.nameText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
        holder.nameText.getPaint().setAntiAlias(true);//抗锯齿
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new RouteHolder(route));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of failing.
        return routes != null ? routes.size() : 0;
    }

    static class RouteViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        RouteViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.stu_tv_route);
        }
    }
}
