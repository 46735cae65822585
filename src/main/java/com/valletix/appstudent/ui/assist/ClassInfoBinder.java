/*
 * Binds a VsClassInfo to one row of a MultiType list, showing the class name, id, student count,
 * assistants and a schedule line built from the start and end timestamps. The model's select flag
 * decides whether the delete icon shows. Long press and click change that flag and the icon on the
 * bound holder. Because the flag is stored on the model, the icon's state survives rebinding after
 * scrolling. Tapping the icon posts a ClassBeanHolder wrapping the same item on the default
 * EventBus, and a subscriber handles the removal.
 */
package com.valletix.appstudent.ui.assist;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appstudent.R;
import com.valletix.appstudent.holder.ClassBeanHolder;
import com.valletix.appstudent.model.VsClassInfo;
import com.jalrorix.tools.ViewUtil;
import com.jalrorix.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;

/**
 * Each bind rebuilds every listener, so a recycled holder never keeps a listener that still points
 * at an older item.
 */
class ClassInfoBinder extends ItemViewBinder<VsClassInfo, ClassInfoBinder.ClassInfoViewHolder> {

    @NonNull
    @Override
    protected ClassInfoBinder.ClassInfoViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater,
                                                                     @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_assist_class_info, parent, false);
        return new ClassInfoBinder.ClassInfoViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(@NonNull final ClassInfoBinder.ClassInfoViewHolder holder,
                                    @NonNull final VsClassInfo item) {
        holder.titleView.setText(item.class_name);
        holder.idView.setText(String.valueOf(item.vs_class_id));
        holder.studentCountView.setText(String.valueOf(item.student_count));
        holder.assistantView.setText(item.assistants);
        try {
            // The two formatters are built on each bind, and both use the device locale: the first
            // parses the full timestamp and the second keeps only hours and minutes.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat format1 = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // A null schedule_start or schedule_end ends up in the NullPointerException branch of
            // the catch below, so one bad row cannot crash the list.
            Date start = format.parse(item.schedule_start);
            Date end = format.parse(item.schedule_end);
            String startF = format1.format(start);
            String endF = format1.format(end);
            // The line is the brief start date followed by a time range; for example, times
            // 08:30:00 and 10:00:00 give start_date_brief then "08:30~10:00".
            holder.scheduleView.setText(Utils.format("%s %s~%s", item.start_date_brief, startF, endF));
        } catch (ParseException | NullPointerException e) {
            // If a time is missing or fails to parse, scheduleView is cleared, so a recycled holder
            // shows no other class's schedule.
            holder.scheduleView.setText("");
            e.printStackTrace();
        }
        // Visibility is reset from the model on every bind, because a recycled holder may still
        // show the icon from a selected row.
        holder.deleteView.setVisibility(item.select ? View.VISIBLE : View.GONE);
        // The delete icon is small, so ViewUtil widens its tap area by 20 on each bind.
        ViewUtil.expandTouchArea(holder.deleteView, 20);
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event carries the captured model object itself, so subscribers can find and
                // remove that exact item.
                EventBus.getDefault().post(new ClassBeanHolder(item));
            }
        });
        // Long press reveals the delete button, a normal click hides it again
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Setting the flag on the model as well as the view lets the next onBindViewHolder
                // restore the visible icon.
                item.select = true;
                holder.deleteView.setVisibility(View.VISIBLE);
                return true;
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.select = false;
                holder.deleteView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Looks up the six child views once per inflated row, so binding only sets their content.
     */
    static class ClassInfoViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView idView;
        TextView studentCountView;
        TextView assistantView;
        TextView scheduleView;
        ImageView deleteView;

        ClassInfoViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.assist_class_title);
            idView = itemView.findViewById(R.id.assist_class_id);
            studentCountView = itemView.findViewById(R.id.assist_class_student);
            assistantView = itemView.findViewById(R.id.assist_class_assistant);
            scheduleView = itemView.findViewById(R.id.assist_class_start_time);
            deleteView = itemView.findViewById(R.id.assist_class_delete);
        }
    }
}
