package com.jalrorix.tools;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.jalrorix.util.Utils;

public class GlideUtil {

    public static void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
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
