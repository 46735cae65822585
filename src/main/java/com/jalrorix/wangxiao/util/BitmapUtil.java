/*
 * Builds a new ARGB_8888 bitmap with the thumbnail copied at its own size at the top and a white
 * band below it, with the reward text centred in the band in one fixed colour.
 */
package com.jalrorix.wangxiao.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Races;

public class BitmapUtil {

    /**
     * The picture shared for a race won: the winner's picture with a band below saying the reward.
     */
    public static Bitmap getRaceShareBitmap(Context context, Bitmap thumbnail, Races.Winner winner) {
        int width = thumbnail.getWidth();
        // At least 48dp tall, and taller for wide pictures: a width of 600 gives 100 px whenever
        // 48dp comes to less than that.
        int band = Math.max(Utils.dp2px(context, 48), width / 6);
        Bitmap bitmap = Bitmap.createBitmap(width, thumbnail.getHeight() + band, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(thumbnail, 0, 0, null);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFE555C);
        paint.setTextSize(band / 3f);
        paint.setTextAlign(Paint.Align.CENTER);
        String text = "竞答获胜，获得" + winner.reward;
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The baseline sits half the text height below the band's middle, which centres the
        // measured bounds: a 100 px band with text 30 px high puts the baseline 65 px into the
        // band.
        canvas.drawText(text, width / 2f, thumbnail.getHeight() + (band + bounds.height()) / 2f, paint);
        return bitmap;
    }
}
