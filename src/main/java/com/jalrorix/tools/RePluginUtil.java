package com.jalrorix.tools;

import android.content.Context;
import android.content.res.AssetManager;

import com.jalrorix.util.Logger;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RePluginUtil {
    private static final String PLUGIN_DIR = "plugins";

    /**
     * A new instance of the plugin's class of that name, or null when there is none.
     */
    public static <T> T asInstance(String plugin, String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            Logger.d("插件" + plugin + "没有" + className + "：" + e);
            return null;
        }
    }

    /**
     * Copies each plugin file of the assets folder "plugins" out to the app's files and installs
     * it. Blocking: call it off the main thread.
     */
    public static void installPluginFromAssets(Context context) throws IOException {
        AssetManager assets = context.getAssets();
        String[] names = assets.list(PLUGIN_DIR);
        if (names == null || names.length == 0) {
            return;
        }
        File dir = new File(context.getFilesDir(), PLUGIN_DIR);
        dir.mkdirs();
        for (String name : names) {
            File file = new File(dir, name);
            InputStream in = assets.open(PLUGIN_DIR + "/" + name);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
            PluginInfo info = RePlugin.install(file.getAbsolutePath());
            Logger.d(info == null ? "插件安装失败：" + name : "插件已安装：" + info.getName());
        }
    }
}
