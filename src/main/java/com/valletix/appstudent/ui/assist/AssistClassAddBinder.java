/*
 * Supplies the list tile that starts adding a class: it inflates the add layout for a new row and,
 * on each bind, installs a click listener that posts a fresh AddClassEvent to the default
 * EventBus. Whoever subscribes there decides what adding a class means.
 */
package com.valletix.appstudent.ui.assist;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valletix.appstudent.R;
import com.valletix.appstudent.holder.AddClassEvent;
import com.valletix.appstudent.model.VsClassInfo;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;

/**
 * Binds the "add" tile in the class list. Clicking it posts an AddClassEvent on the default
 * EventBus.
 */
class AssistClassAddBinder extends ItemViewBinder {

    @Override
    protected void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @NonNull Object object) {
        // The raw ItemViewBinder hands over untyped arguments. These casts require the holder to
        // come from onCreateViewHolder and the item to be a VsClassInfo, otherwise a
        // ClassCastException is thrown.
        bindScanView((ScanViewHolder) holder, (VsClassInfo) object);
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return createScanView(inflater, parent);
    }

    @NonNull
    protected ScanViewHolder createScanView(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_assist_class_add, parent, false);
        return new ScanViewHolder(view);
    }

    protected void bindScanView(@NonNull ScanViewHolder holder, @NonNull VsClassInfo item) {
        // The item itself is not read. The listener is replaced on every bind, so a recycled row
        // never keeps an older one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AddClassEvent());
            }
        });
    }

    static class ScanViewHolder extends RecyclerView.ViewHolder {
        ImageView scanIcon;

        ScanViewHolder(View view) {
            super(view);
            scanIcon = (ImageView) view.findViewById(R.id.assist_class_iv_scan);
        }

    }
}
