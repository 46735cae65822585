package com.jalrorix.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtil {

    /**
     * Writes the bitmap to file in the given format and quality (0-100); false when it can't.
     */
    public static boolean compressBmpToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                return bitmap.compress(format, quality, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.e(e, "保存图片失败：" + file);
            return false;
        }
    }
}
