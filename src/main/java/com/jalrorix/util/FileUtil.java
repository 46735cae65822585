/*
 * Small file helpers: a path inside the app's cache folder, and whole-file reads and writes of
 * text in a named charset. Both text methods close their stream even when reading or writing
 * throws.
 */
package com.jalrorix.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * A file of that name in the app's cache folder (it need not exist yet).
     */
    public static File getCachedFile(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    public static String FileToString(File file, String charset) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Bytes are decoded only after the whole file is read, so a multi-byte character split
            // across two buffer reads stays intact; an unknown charset name throws
            // UnsupportedEncodingException, an IOException.
            return out.toString(charset);
        } finally {
            in.close();
        }
    }

    public static void StringToFile(String text, File file, String charset) throws IOException {
        // FileOutputStream replaces any existing content rather than appending to it.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(charset));
        } finally {
            out.close();
        }
    }
}
