/*
 * Binds a list of searchable users, each wrapping a Room.User, to selectable rows with an avatar,
 * a name highlighted by the search keywords, and a role. Students get dark gray names and an empty
 * role, while others get red names and their role text. Each holder sets its click handler once
 * and passes the clicked view and the current adapter position to the optional
 * OnItemClickListener. The list is kept by reference, so changes made by the caller appear only
 * after the caller notifies the adapter.
 */
package com.jalrorix.wangxiao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.bean.Room;
import com.tencent.qcloud.timchat.utils.PingyinUtil;
import com.tencent.qcloud.timchat.utils.TimHelper;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Chooses the avatar shape in onBindViewHolder: 4101 gives rounded corners, anything else a
     * circle.
     */
    private int imageType;
    /**
     * Package-private and shared with the caller; getItemCount and binding read it directly.
     */
    List<TimHelper.SearchableUser<Room.User>> userList;


    public UserAdapter(List<TimHelper.SearchableUser<Room.User>> list, Context c) {
        userList = list;
        context = c;
        // The constructor is the only place that sets imageType, so the 4101 branch in
        // onBindViewHolder is the one taken.
        imageType = 4101;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * While this is null, row clicks do nothing.
     */
    private OnItemClickListener mOnItemClickListener = null;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View userItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.wx_item_user_select, parent, false);
        return new UserViewHolder(userItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {
            UserViewHolder userHolder = (UserViewHolder) holder;
            TimHelper.SearchableUser<Room.User> user = userList.get(position);
            // Both branches set the color and the role text, so a recycled holder never keeps the
            // previous row's style.
            if (user.getUser().isStudent()) {
                userHolder.name.setTextColor(0xFF333333);
                userHolder.role.setText("");
            } else {
                userHolder.name.setTextColor(0xFFD63F41);
                userHolder.role.setText(user.getUser().role);
            }
            // The name is set by this call rather than by setText, with the match keywords' string
            // form as the highlight key.
            PingyinUtil.showTextHighlight(userHolder.name, user.getUser().name, user.getMatchKeywords().toString());
            BitmapTransformation transform;
            if (imageType == 4101) {
                // The 4 dp radius is converted to pixels for the current display density.
                transform = new RoundedCorners(Utils.dp2px(context, 4.0F));
            } else {
                transform = new CircleCrop();
            }
            // Shows the default icon while loading and on failure; DiskCacheStrategy.DATA caches
            // the unmodified source data, and the MultiTransformation applies CenterCrop before
            // the corner or circle transform.
            Glide.with(context)
                    .load(user.getUser().head_img)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.wx_default_icon)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .error(R.drawable.wx_default_icon)
                            .centerInside()
                            .transform(new MultiTransformation<>(new CenterCrop(), transform)))
                    .into(userHolder.avatar);
        }
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    /**
     * Looks up the row views once per holder and sets the click handler once, when the holder is
     * created.
     */
    public class UserViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name, role;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            role = itemView.findViewById(R.id.role);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // getAdapterPosition is read at click time, so it reflects moves since
                        // binding; it can be RecyclerView.NO_POSITION when the item is being
                        // removed.
                        mOnItemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }
}
