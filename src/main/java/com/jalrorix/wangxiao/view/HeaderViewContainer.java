/*
 * Arranges a fixed count of avatar cells in a grid, each cell built from child views stacked at
 * the same bounds: an optional stroke image, the avatar ImageView, a corner badge, an optional
 * translucent mask and an optional animated border. The constructor reads spacing, columns, cell
 * count and feature flags from XML, then init creates the per-cell arrays and children. onMeasure
 * derives a square cell size from the width, and onLayout places every cell, mirrored by column
 * when rightToLeft is set. Per-index methods load an avatar, badge or mask into one cell,
 * resetAllViews clears them all, and a tap reports the cell's stored Room.User.
 */
package com.jalrorix.wangxiao.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.bean.Room;

/**
 * 头像九宫格
 */

public class HeaderViewContainer extends ViewGroup {

    private int h_space;
    private int v_space;
    private int columns;
    private int rows;
    private int defaultRes;  //默认图片
    private int itemBackgroundRes; //前景图片

    private boolean strokeAnim; //头像边框是否有转动的画笔动画

    private int itemWidth;
    private int itemHeight;

    private int size;  //九宫格头像数总量
    private ImageView[] imageViews;
    private ImageView[] cornerViews;
    private SurroundLineView[] surroundLineViews;
    private Object[] users; //每个头像对应的用户或图片地址
    private boolean rightToLeft; //是否从右向左排布

    private int padding = 0;
    private Context mContext;

    private int strokeRes;
    private ImageView[] strokeViews;

    private boolean showMask; //是否有半透明遮罩，通过showMaskAtIndex可以在单个上面显示或者不显示
    private View[] maskViews;

    /**
     * Attributes must be read before init, because size, columns, showMask and strokeAnim decide
     * how many children it creates and which optional arrays exist; size defaults to the column
     * count, so with no attributes there are 5 cells in one row.
     */
    public HeaderViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HeaderViewContainer);
        h_space = (int) ta.getDimension(R.styleable.HeaderViewContainer_wx_h_space, 10);
        v_space = (int) ta.getDimension(R.styleable.HeaderViewContainer_wx_v_space, 10);
        columns = ta.getInteger(R.styleable.HeaderViewContainer_wx_colums, 5);
        size = ta.getInteger(R.styleable.HeaderViewContainer_wx_size, columns);
        rightToLeft = ta.getBoolean(R.styleable.HeaderViewContainer_wx_rank_right_to_left, false);
        strokeAnim = ta.getBoolean(R.styleable.HeaderViewContainer_wx_stroke_anim, false);
        showMask = ta.getBoolean(R.styleable.HeaderViewContainer_wx_mask_view, false);
        defaultRes = ta.getResourceId(R.styleable.HeaderViewContainer_wx_default_res, R.drawable.wx_fenzu_group_head_bg);
        itemBackgroundRes = ta.getResourceId(R.styleable.HeaderViewContainer_wx_bg_res, R.drawable.wx_fenzu_header_stroke);
        ta.recycle();
        init();
    }

    /**
     * Width comes from the parent spec and height is computed from it; when the width is 0 the
     * spec height is used and itemWidth keeps its previous value.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        //正常情况下
        if (widthSize > 0) {
            //	总宽 = (子view宽度 * 列数 + 右padding + 左padding) + (水平间隔 * (列数-1))
            //减去水平的padding, 剩下平均分配
            itemWidth = (widthSize - getPaddingLeft() - getPaddingRight() - h_space * (columns - 1)) / columns;
            // Cells are square; for example a 600px width, no padding, h_space 10 and 5 columns
            // gives (600 - 40) / 5 = 112px per cell.
            itemHeight = itemWidth;
            heightSize = itemHeight * rows + v_space * (rows - 1) + getPaddingTop() + getPaddingBottom();
            // An inset of 5/108 of the cell width, rounded to nearest: 5 * 112 / 108 = 5.19, plus
            // 0.5 truncates to 5; it is both the border line width and the avatar padding in
            // onLayout.
            padding = (int) (5f * itemWidth / 108 + 0.5);
        }
        //最终的宽度
        setMeasuredDimension(widthSize, heightSize);
    }

    //	onLayout(changed, l, t, r, b)
    //		changed : 如果视图大小改变则为真.否则false；
    //		l : 视图的左坐标
    //		t : 视图的顶部坐标
    //		r : 视图的右坐标
    //		b : 视图的底部坐标
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ImageView imageView;
        ImageView cornerView;
        SurroundLineView surroundLineView = null;
        View maskView;
        // Nothing is placed until init has built the arrays; each index below size gets the same
        // rectangle for all its stacked views.
        if (imageViews == null || cornerViews == null)
            return;
        for (int i = 0; i < size; i++) {
            //边框View
            if (surroundLineViews != null) {
                surroundLineView = surroundLineViews[i];
                surroundLineView.setLineWidth(padding);
            }
            //遮罩View
            maskView = null;
            if (maskViews != null)
                maskView = maskViews[i];
            //头像View
            imageView = imageViews[i];
            //子view 左上右下位置
            int left, top, right, bottom;
            if (rightToLeft) {
                // Only the column is mirrored, and rows still fill top to bottom: with 5 columns,
                // index 0 lands in column 4 and index 6 in column 3 of row 1.
                left = (columns - i % columns - 1) * (itemWidth + h_space) + getPaddingLeft();
                right = left + itemWidth;
            } else {
                left = i % columns * (itemWidth + h_space) + getPaddingLeft();
                right = left + itemWidth;
            }
            top = (i / columns) * (itemHeight + v_space) + getPaddingTop();
            bottom = top + itemHeight;
            imageView.layout(left, top, right, bottom);
            //头像边框
            if (strokeViews != null)
                strokeViews[i].layout(left, top, right, bottom);

            //角标
            cornerView = cornerViews[i];
            cornerView.layout(left, top, right, bottom);

            //有头像时按宽度的5/108留出padding
            if (users != null && users[i] != null) {
                // Only occupied cells are inset, so a filled avatar sits inside its border while
                // the empty default image fills the cell.
                imageView.setPadding(padding, padding, padding, padding);
            } else {
                imageView.setPadding(0, 0, 0, 0);
            }

            //绑定边框的View
            if (surroundLineViews != null && surroundLineView != null) {
                surroundLineView.layout(left, top, right, bottom);
            }

            //绑定头像遮罩
            if (maskView != null)
                maskView.layout(left, top, right, bottom);
        }
    }

    /**
     * Null until setHeaderClickCallback is called; clicks are ignored while it is null.
     */
    private HeaderClickCallback headerClickCallback;

    public void setSize(int size) {
        this.size = size;
        // Same row formula as init: 7 cells in 5 columns gives (7 - 1) / 5 + 1 = 2 rows, which
        // onMeasure then uses for the height.
        rows = (size - 1) / columns + 1;
        requestLayout();
    }

    private void init() {
        // Arrays are sized once from size; optional arrays stay null when their feature is off,
        // and the rest of the class checks them for null instead of reading the flags.
        imageViews = new ImageView[size];
        cornerViews = new ImageView[size];
        if (strokeAnim)
            surroundLineViews = new SurroundLineView[size];
        if (strokeRes != 0)
            strokeViews = new ImageView[size];
        if (showMask) {
            maskViews = new View[size];
        }
        rows = (size - 1) / columns + 1;
        // Children are added per cell in the order stroke, avatar, corner, mask, border, so later
        // views draw over earlier ones within the cell.
        for (int i = 0; i < size; i++) {
            ImageView imageView = imageViews[i];
            ImageView cornerView = cornerViews[i];
            if (strokeViews != null) {
                ImageView strokeView = new ImageView(mContext);
                strokeView.setScaleType(ImageView.ScaleType.FIT_XY);
                strokeView.setImageResource(strokeRes);
                strokeViews[i] = strokeView;
                addView(strokeView);
            }
            if (imageView == null) {
                imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                Glide.with(mContext).load(defaultRes).into(imageView);
                imageViews[i] = imageView;
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (headerClickCallback != null) {
                            // Every cell gets the same listener logic, so it finds its index by
                            // matching the clicked view; only Room.User entries are reported, so
                            // cells filled from a URL do nothing.
                            for (int i = 0; i < imageViews.length; i++) {
                                if (v == imageViews[i]) {
                                    if (users != null && i < users.length && users[i] != null && (users[i] instanceof Room.User)) {
                                        headerClickCallback.onClick((Room.User) users[i]);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                });
                addView(imageView);
            }
            if (cornerView == null) {
                cornerView = new ImageView(mContext);
                cornerView.setScaleType(ImageView.ScaleType.FIT_XY);
                cornerViews[i] = cornerView;
                addView(cornerView);
            }
            if (showMask && maskViews[i] == null) {
                View maskView = new View(mContext);
                maskView.setBackgroundColor(0xb2ffffff);
                maskView.setVisibility(INVISIBLE);
                maskViews[i] = maskView;
                addView(maskView);
            }
            if (strokeAnim && surroundLineViews[i] == null) {
                SurroundLineView surroundLineView = new SurroundLineView(mContext);
                surroundLineViews[i] = surroundLineView;
                addView(surroundLineView);
            }
        }
    }

    //更新User头像，Header+coner
    public void showImageAtIndex(int index, Room.User user) {
        // Rejects indexes past the cell count; the users array is created lazily with that same
        // length.
        if (index >= size) {
            return;
        }
        if (users == null) {
            // The array's runtime type is Room.User[], so storing a String through the other
            // overload before resetAllViews clears it would throw ArrayStoreException.
            users = new Room.User[size];
        }
        users[index] = user;
        ImageView imageView;
        ImageView cornerView;
        if (imageViews == null) {
            return;
        }
        imageView = imageViews[index];
        if (imageView != null) {
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.wx_default_icon)
                    .error(R.drawable.wx_default_icon);
            Glide.with(mContext).load(user.head_img).apply(options).into(imageView);
            // The corner is shown with itemBackgroundRes here, which a later showCornerViewAtIndex
            // call for the same index can replace or hide.
            if (cornerViews != null) {
                cornerView = cornerViews[index];
                if (cornerView != null) {
                    cornerView.setVisibility(VISIBLE);
                    cornerView.setImageResource(itemBackgroundRes);
                }

            }

        }
    }

    //更新User头像，Header+coner
    public void showImageAtIndex(int index, String imgUrl) {
        if (index >= size) {
            return;
        }
        if (users == null) {
            // Created as String[], so passing a Room.User afterwards fails the same way until a
            // reset clears the array.
            users = new String[size];
        }
        users[index] = imgUrl;
        ImageView imageView;
        ImageView cornerView;
        if (imageViews == null) {
            return;
        }
        imageView = imageViews[index];
        if (imageView != null) {
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.wx_default_icon)
                    .error(R.drawable.wx_default_icon);
            Glide.with(mContext).load(imgUrl).apply(options).into(imageView);
            if (cornerViews != null) {
                cornerView = cornerViews[index];
                if (cornerView != null) {
                    cornerView.setVisibility(VISIBLE);
                    cornerView.setImageResource(itemBackgroundRes);
                }
            }
        }
    }

    //更新每个头像上面的角标，cornerRes为0时隐藏
    public void showCornerViewAtIndex(int index, int cornerRes) {
        if (index >= size) {
            return;
        }
        if (cornerViews != null) {
            ImageView imageView = cornerViews[index];
            if (imageView != null) {
                if (cornerRes == 0) {
                    imageView.setVisibility(INVISIBLE);
                } else {
                    imageView.setVisibility(VISIBLE);
                    imageView.setImageResource(cornerRes);
                }
            }
        }
    }

    public void startStrokeAnim(int index) {
        if (surroundLineViews != null) {
            // Has an effect only when strokeAnim was set in XML, since border views exist only
            // then.
            SurroundLineView surroundLineView = surroundLineViews[index];
            if (surroundLineView != null) {
                surroundLineView.startAnim();
            }
        }
    }

    public void showMaskAtIndex(int index, boolean mask) {
        if (index >= size) {
            return;
        }
        if (maskViews != null) {
            View maskView = maskViews[index];
            if (maskView != null) {
                // Mask views start invisible after init, so a cell is dimmed only after this is
                // called with true.
                maskView.setVisibility(mask ? VISIBLE : INVISIBLE);
            }
        }
    }

    public void resetAllViews() {
        // Clearing users means the next layout pass leaves every avatar unpadded and the next
        // showImageAtIndex chooses the array type afresh.
        users = null;
        for (ImageView imageView : imageViews) {
            Glide.with(mContext).load(defaultRes).into(imageView);
            imageView.setPadding(0, 0, 0, 0);
        }
        for (ImageView cornerView : cornerViews) {
            cornerView.setVisibility(INVISIBLE);
        }
        if (surroundLineViews != null) {
            for (SurroundLineView surroundLineView : surroundLineViews) {
                if (surroundLineView != null)
                    surroundLineView.setVisibility(INVISIBLE);
            }
        }
        if (maskViews != null) {
            for (View maskView : maskViews) {
                if (maskView != null)
                    maskView.setVisibility(INVISIBLE);
            }
        }
    }

    public int getSize() {
        return size;
    }

    public interface HeaderClickCallback {
        void onClick(Room.User user);
    }

    public void setHeaderClickCallback(HeaderClickCallback headerClickCallback) {
        this.headerClickCallback = headerClickCallback;
    }
}
