// Stands in for the plugin record of the RePlugin host library (com.qihoo360.replugin).
package com.qihoo360.replugin.model;

public class PluginInfo {
    private final String name;

    public PluginInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
