/*
 * Renders a DeviceInfo that can be picked for use. cacheState 0 to 3 sets the background and alias
 * colours, and the reported flag drives a select icon. Tapping the icon flips reported on the
 * model, redraws the icon and posts a SelectionHolder with the new value. Tapping the row posts an
 * AddressHolder with the device address. Both events go to the default EventBus.
 */
package com.valletix.appstudent.ui.assist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appstudent.R;
import com.valletix.appstudent.device.DeviceInfo;
import com.valletix.appstudent.holder.AddressHolder;
import com.valletix.appstudent.holder.SelectionHolder;
import com.jalrorix.tools.ViewUtil;
import com.jalrorix.util.Utils;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;

class DeviceReadyBinder extends ItemViewBinder<DeviceInfo, DeviceReadyBinder.DeviceReadyViewHolder> {

    @Override
    @NonNull
    protected DeviceReadyViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_assist_device_prepare, parent, false);
        return new DeviceReadyViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(@NonNull final DeviceReadyViewHolder holder, @NonNull final DeviceInfo item) {
        Context context = holder.itemView.getContext();
        // Only values 0 to 3 set colours; any other cacheState leaves the background and alias
        // colours as they are.
        switch (item.cacheState) {
            // State 0 is the only case with dark alias text on grey; states 1, 2 and 3 use white
            // text on green, yellow and red.
            case 0:
                holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.colorLightGray));
                holder.aliasView.setTextColor(context.getResources().getColor(R.color.colorLightBlack));
                break;
            case 1:
                holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.colorLightGreen));
                holder.aliasView.setTextColor(context.getResources().getColor(R.color.colorWhite));
                break;
            case 2:
                holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.colorLightYellow));
                holder.aliasView.setTextColor(context.getResources().getColor(R.color.colorWhite));
                break;
            case 3:
                holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.colorLightRed));
                holder.aliasView.setTextColor(context.getResources().getColor(R.color.colorWhite));
                break;
            default:
                break;
        }
        // The icon is set from the model on every bind, so a recycled holder always matches its
        // current item.
        holder.selectView.setImageResource(item.reported ? R.drawable.assist_device_select : R.drawable
                .assist_device_un_select);
        holder.selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the model field keeps the list data in step with the icon, so scrolling
                // away and back shows the same choice.
                item.reported = !item.reported;
                holder.selectView.setImageResource(item.reported ? R.drawable.assist_device_select : R.drawable
                        .assist_device_un_select);
                // The event carries only the new boolean, not which device changed, so a
                // subscriber that needs the selected set must read it from the items.
                EventBus.getDefault().post(new SelectionHolder(item.reported));
            }
        });
        // Widens the select icon's tap area by 20 through ViewUtil, so it is easier to hit than
        // its drawn size.
        ViewUtil.expandTouchArea(holder.selectView, 20);
        holder.aliasView.setText(item.alias);
        holder.modelView.setText(item.model);
        holder.romView.setText(Utils.format("%s/%s", item.freeSpace, item.totalSpace));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AddressHolder(item.address));
            }
        });
    }

    static class DeviceReadyViewHolder extends RecyclerView.ViewHolder {
        View backgroundView;
        ImageView selectView;
        TextView aliasView;
        TextView modelView;
        TextView romView;

        DeviceReadyViewHolder(View itemView) {
            super(itemView);
            backgroundView = itemView.findViewById(R.id.assist_view_device_background);
            selectView = itemView.findViewById(R.id.assist_device_select);
            aliasView = itemView.findViewById(R.id.assist_device_alias);
            modelView = itemView.findViewById(R.id.assist_device_model);
            romView = itemView.findViewById(R.id.assist_device_rom);
        }
    }
}
