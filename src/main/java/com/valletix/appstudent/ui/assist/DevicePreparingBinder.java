/*
 * Renders a DeviceInfo that is still being prepared. Its status picks one of two mutually
 * exclusive groups: a progress ring on a blue or green background, or a warning with the status
 * message on a red background. The model, the free and total storage, and the alias are shown in
 * every state. Tapping the row posts an AddressHolder with the device address on the default
 * EventBus.
 */
package com.valletix.appstudent.ui.assist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.Group;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletix.appstudent.R;
import com.valletix.appstudent.device.DeviceInfo;
import com.valletix.appstudent.holder.AddressHolder;
import com.valletix.appstudent.view.RoundProgressBar;
import com.jalrorix.util.Utils;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;

class DevicePreparingBinder extends ItemViewBinder<DeviceInfo, DevicePreparingBinder
        .DevicePreparingViewHolder> {

    @Override
    @NonNull
    protected DevicePreparingViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater,
                                                           @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_assist_device_preparing, parent, false);
        return new DevicePreparingViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(@NonNull final DevicePreparingViewHolder holder, @NonNull final DeviceInfo item) {
        Context context = holder.itemView.getContext();
        // Both groups are hidden first and only the one that applies is shown again, so a recycled
        // holder never shows progress and warning together.
        holder.progressGroup.setVisibility(View.GONE);
        holder.warnGroup.setVisibility(View.GONE);
        // A status above 1 is a failure and shows the warning instead of the progress
        if (item.status > 1) {
            holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.colorLightRed));
            holder.warnGroup.setVisibility(View.VISIBLE);
            holder.tipView.setText(item.statusMessage);
        } else {
            // Status 0 picks light blue, and any other value not above 1 picks light green.
            holder.backgroundView.setBackgroundColor(context.getResources().getColor(item.status == 0
                    ? R.color.colorLightBlue :
                    R.color.colorLightGreen));
            holder.progressGroup.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(item.progress);
            // The doubled percent sign gives a literal "%", so progress 42 reads "42%" next to a
            // ring set to 42.
            holder.progressText.setText(Utils.format("%d%%", item.progress));
        }
        holder.modelView.setText(item.model);
        // freeSpace and totalSpace are joined by a slash through %s, so whatever form they have is
        // shown unchanged.
        holder.romView.setText(Utils.format("%s/%s", item.freeSpace, item.totalSpace));
        holder.aliasView.setText(item.alias);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subscribers identify the tapped device only by its address.
                EventBus.getDefault().post(new AddressHolder(item.address));
            }
        });
    }

    /**
     * Holds the background, the two constraint Groups and the text views found once at inflation,
     * so onBindViewHolder can toggle them without further lookups.
     */
    static class DevicePreparingViewHolder extends RecyclerView.ViewHolder {
        View backgroundView;
        Group progressGroup;
        RoundProgressBar progressBar;
        TextView progressText;
        Group warnGroup;
        TextView tipView;
        TextView aliasView;
        TextView modelView;
        TextView romView;

        DevicePreparingViewHolder(View itemView) {
            super(itemView);
            backgroundView = itemView.findViewById(R.id.assist_view_device_background);
            progressGroup = itemView.findViewById(R.id.assist_device_group_progress);
            progressBar = itemView.findViewById(R.id.assist_device_item_progress);
            progressText = itemView.findViewById(R.id.assist_device_text_progress);
            warnGroup = itemView.findViewById(R.id.assist_device_group_warn);
            tipView = itemView.findViewById(R.id.assist_device_item_tip);
            aliasView = itemView.findViewById(R.id.assist_device_alias);
            modelView = itemView.findViewById(R.id.assist_device_model);
            romView = itemView.findViewById(R.id.assist_device_rom);
        }
    }
}
