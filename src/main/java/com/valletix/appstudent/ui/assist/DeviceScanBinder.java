/*
 * Shows only the alias of a scanned DeviceInfo. Tapping a row posts an AddressHolder with that
 * device's address on the default EventBus, for a subscriber to act on.
 */
package com.valletix.appstudent.ui.assist;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletix.appstudent.R;
import com.valletix.appstudent.device.DeviceInfo;
import com.valletix.appstudent.holder.AddressHolder;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;

class DeviceScanBinder extends ItemViewBinder<DeviceInfo, DeviceScanBinder.DeviceScanViewHolder> {

    @NonNull
    @Override
    protected DeviceScanViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_assist_device_scan, parent, false);
        return new DeviceScanViewHolder(root);
    }

    /**
     * The holder is not final because only the item is captured by the listener.
     */
    @Override
    protected void onBindViewHolder(@NonNull DeviceScanViewHolder holder, @NonNull final DeviceInfo item) {
        holder.aliasView.setText(item.alias);
        // The listener is set again on every bind, so a recycled row posts the address of the item
        // it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AddressHolder(item.address));
            }
        });
    }

    /**
     * Holds the single alias TextView, found once when the row is inflated.
     */
    static class DeviceScanViewHolder extends RecyclerView.ViewHolder {
        TextView aliasView;

        DeviceScanViewHolder(View itemView) {
            super(itemView);
            aliasView = itemView.findViewById(R.id.assist_device_alias);
        }
    }
}
