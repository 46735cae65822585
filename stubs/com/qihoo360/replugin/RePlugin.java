// Stands in for the RePlugin host library (com.qihoo360.replugin), which the package registry
// doesn't serve. install() only checks and names the plugin file; no plugin code is loaded.
package com.qihoo360.replugin;

import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;

public class RePlugin {

    /**
     * The plugin at that path, or null when there is no such file.
     */
    public static PluginInfo install(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return new PluginInfo(dot > 0 ? name.substring(0, dot) : name);
    }
}
