/*
 * Mutable record of one remote device as DeviceManager tracks it, filled from its reports and
 * carrying a status code driven by its messages and its silence.
 */
package com.valletix.appstudent.device;

import java.net.InetAddress;

public class DeviceInfo {
    public String alias;
    public String deviceId;
    public InetAddress address;
    public String totalSpace;
    public String freeSpace;
    public String model;
    public String osName;
    public int cacheState;
    public int status;//0正常，1完成，2离线，3内存不足,4切换设备
    public int progress;
    public String statusMessage;
    long lastSeen;
    public boolean reported;

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on deviceId, which must be non-null on this object.
        if (obj instanceof DeviceInfo) {
            return deviceId.equals(((DeviceInfo) obj).deviceId);
        }
        return false;
    }
}
