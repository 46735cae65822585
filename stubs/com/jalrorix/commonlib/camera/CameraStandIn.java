/*
 * Stand-in for the tablet's camera (a device): the picture it "takes" is the image file that the
 * setting scanner.image (a system property) names.
 */
package com.jalrorix.commonlib.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CameraStandIn {
    private CameraStandIn() {
    }

    public static Bitmap takePicture() throws IOException {
        String path = System.getProperty("scanner.image");
        InputStream in = new FileInputStream(path);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("no picture: " + path);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }
}
