package com.jalrorix.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrorix.util.Utils;

public class GlideUtil {

    public static void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    public static void loadImage(Context context, @DrawableRes int resId, ImageView imageView) {
        Glide.with(context).load(resId).into(imageView);
    }

    /**
     * Like loadImage with placeholder and error image, into a target that takes the drawable.
     */
    public static void loadDrawable(Context context, String url, Drawable placeholder, Drawable error,
                                    boolean circle, int cornerRadiusDp, WeakTarget<Drawable> target) {
        RequestOptions options = new RequestOptions().placeholder(placeholder).error(error);
        if (circle) {
            options = options.circleCrop();
        } else if (cornerRadiusDp > 0) {
            options = options.transforms(new CenterCrop(), new RoundedCorners(Utils.dp2px(context, cornerRadiusDp)));
        }
        Glide.with(context).load(url).apply(options).into(target);
    }

    /**
     * The same with resource ids for placeholder and error image (0: none), handing the drawable
     * to the callback.
     */
    public static void loadDrawable(Context context, String url, int placeholderRes, int errorRes,
                                    boolean circle, int cornerRadiusDp, final Callback callback) {
        RequestOptions options = new RequestOptions().placeholder(placeholderRes).error(errorRes);
        if (circle) {
            options = options.circleCrop();
        } else if (cornerRadiusDp > 0) {
            options = options.transforms(new CenterCrop(), new RoundedCorners(Utils.dp2px(context, cornerRadiusDp)));
        }
        Glide.with(context).load(url).apply(options).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                callback.onResourceReady(resource);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                callback.onLoadFailed(errorDrawable);
            }
        });
    }

    public interface Callback {
        void onResourceReady(Drawable drawable);

        void onLoadFailed(Drawable drawable);
    }

    /**
     * Loads the picture cropped to a circle; errorRes (0: none) shows when it can't be loaded.
     */
    public static void loadCircleImage(Context context, ImageView imageView, String url, int placeholderRes, int errorRes) {
        RequestOptions options = new RequestOptions().placeholder(placeholderRes).error(errorRes).circleCrop();
        Glide.with(context).load(url).apply(options).into(imageView);
    }

    /**
     * Fetches the picture into Glide's cache ahead of its use.
     */
    public static void preload(Context context, String url) {
        Glide.with(context).load(url).preload();
    }

    /**
     * A target that is handed the loaded resource alone (or the error drawable in onLoadFailed).
     */
    public abstract static class WeakTarget<T> extends SimpleTarget<T> {
        @Override
        public void onResourceReady(@NonNull T resource, @Nullable Transition<? super T> transition) {
            onResourceReady(resource);
        }

        public abstract void onResourceReady(T resource);
    }

    /**
     * Loads with a placeholder and an error image; circle crops the picture to a circle, otherwise
     * cornerRadiusDp rounds its corners (0: square).
     */
    public static void loadImage(Context context, String url, int placeholderRes, int errorRes,
                                 boolean circle, int cornerRadiusDp, ImageView imageView) {
        RequestOptions options = new RequestOptions().placeholder(placeholderRes).error(errorRes);
        if (circle) {
            options = options.circleCrop();
        } else if (cornerRadiusDp > 0) {
            options = options.transforms(new CenterCrop(), new RoundedCorners(Utils.dp2px(context, cornerRadiusDp)));
        }
        Glide.with(context).load(url).apply(options).into(imageView);
    }
}
