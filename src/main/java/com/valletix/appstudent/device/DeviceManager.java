/*
 * Keeps the list of remote devices and updates it from the parsed protocol messages the caller
 * passes to handleMessage. A "reportDevice" adds a new entry or re-notifies for a known one,
 * "ping" refreshes the address and last-seen time, and "reportSchedule"/"reportProgress" update
 * cache state, progress and status; each change is reported to the Listener, which must be set
 * before messages arrive. startMonitoring flags devices that have gone quiet and restores them
 * once they are heard again, and the getters filter the list by the reported flag and status.
 */
package com.valletix.appstudent.device;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DeviceManager {
    /**
     * Insertion order gives each new device its alias. Entries are never removed one by one, only
     * all together by clear.
     */
    private List<DeviceInfo> devices = new ArrayList<>();
    private Listener listener;
    private Disposable subscription;

    public interface Listener {
        void onDeviceAdded(DeviceInfo device);

        void onDeviceChanged(DeviceInfo device);

        void onDeviceReported(DeviceInfo device);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void handleMessage(InetAddress address, JsonObject root) {
        String type = root.get("type").getAsString();
        // Messages without data or without data.deviceId are dropped before the type is looked at,
        // so bare commands such as "lock" or "close" never reach the switch; unknown types fall
        // through it.
        if (root.get("data") == null) {
            return;
        }
        JsonObject data = root.get("data").getAsJsonObject();
        if (data.get("deviceId") == null) {
            return;
        }
        String deviceId = data.get("deviceId").getAsString();
        switch (type) {
            case "reportDevice":
                String totalSpace = data.get("totalSpace").getAsString();
                String freeSpace = data.get("freeSpace").getAsString();
                String model = data.get("model").getAsString();
                String os = data.get("os").getAsString();
                registerDevice(deviceId, address, totalSpace, freeSpace, model, os);
                break;
            case "ping":
                // A ping from an id that has not been registered by a report matches no entry and
                // is ignored.
                updateAddress(deviceId, address);
                break;
            case "reportSchedule":
                int cacheState = data.get("cacheState").getAsInt();
                updateCacheState(deviceId, cacheState);
                break;
            case "reportProgress":
                freeSpace = data.get("freeSpace").getAsString();
                int progress = data.get("progress").getAsInt();
                int errorCode = data.get("errorCode").getAsInt();
                updateProgress(deviceId, freeSpace, progress, errorCode);
                break;
        }
    }

    /**
     * Only ping refreshes lastSeen after registration; reports do not. A device that stops pinging
     * is therefore marked offline by monitoring even while it still sends progress.
     */
    private void updateAddress(String deviceId, InetAddress address) {
        for (DeviceInfo device : devices) {
            if (TextUtils.equals(deviceId, device.deviceId)) {
                device.address = address;
                device.lastSeen = System.currentTimeMillis();
                break;
            }
        }
    }

    /**
     * A repeat report for a known id only fires onDeviceReported again with the stored record, and
     * the new address and sizes are not applied. A new device gets the alias "1", "2", … from size
     * + 1, and onDeviceReported fires before onDeviceAdded.
     */
    private void registerDevice(String deviceId, InetAddress address, String totalSpace, String freeSpace, String model, String osName) {
        for (DeviceInfo device : devices) {
            if (TextUtils.equals(deviceId, device.deviceId)) {
                listener.onDeviceReported(device);
                return;
            }
        }
        DeviceInfo device = new DeviceInfo();
        device.deviceId = deviceId;
        device.address = address;
        device.alias = String.valueOf(devices.size() + 1);
        device.totalSpace = totalSpace;
        device.freeSpace = freeSpace;
        device.model = model;
        device.osName = osName;
        device.lastSeen = System.currentTimeMillis();
        device.reported = true;
        devices.add(device);
        listener.onDeviceReported(device);
        listener.onDeviceAdded(device);
    }

    private void updateCacheState(String deviceId, int cacheState) {
        DeviceInfo deviceInfo = null;
        for (DeviceInfo device : devices) {
            if (TextUtils.equals(device.deviceId, deviceId)) {
                deviceInfo = device;
                break;
            }
        }
        if (deviceInfo == null) {
            return;
        }
        deviceInfo.cacheState = cacheState;
        // Status 1 also exempts the device from being marked offline by monitoring. Other
        // cacheState values are stored without touching status.
        if (cacheState == 1) {
            deviceInfo.status = 1;
            deviceInfo.progress = 100;
        }
        listener.onDeviceChanged(deviceInfo);
    }

    private void updateProgress(String deviceId, String freeSpace, int progress, int errorCode) {
        DeviceInfo deviceInfo = null;
        for (DeviceInfo device : devices) {
            if (TextUtils.equals(device.deviceId, deviceId)) {
                deviceInfo = device;
                break;
            }
        }
        if (deviceInfo == null) {
            return;
        }
        // Other codes keep whatever message was there before. The code itself always becomes the
        // status, so 0 returns a device to normal.
        if (errorCode == 3) {
            deviceInfo.statusMessage = "设备内存不足";
        } else if (errorCode == 4) {
            deviceInfo.statusMessage = "切换设备线路";
        }
        deviceInfo.freeSpace = freeSpace;
        deviceInfo.progress = progress;
        deviceInfo.status = errorCode;
        listener.onDeviceChanged(deviceInfo);
    }

    /**
     * The first check runs 10 s after the call and then every 10 s, on the main thread, so
     * listener callbacks from here arrive there.
     */
    public void startMonitoring() {
        stopMonitoring();
        // Marks devices silent for more than 30 seconds as disconnected, and restores them once they respond again
        subscription = Observable.interval(10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        for (DeviceInfo device : devices) {
                            // Example: lastSeen 35 s ago with status 3 becomes status 2 with the
                            // connection message. After a later ping, the next tick sets status 0,
                            // and statusMessage keeps its old text.
                            if (System.currentTimeMillis() - device.lastSeen > 30000L && device.status != 1) {
                                if (device.status != 2) {
                                    device.status = 2;
                                    device.statusMessage = "设备连接异常";
                                    listener.onDeviceChanged(device);
                                }
                            } else if (device.status == 2) {
                                device.status = 0;
                                listener.onDeviceChanged(device);
                            }
                        }
                    }
                });
    }

    public void stopMonitoring() {
        if (subscription != null) {
            subscription.dispose();
        }
    }

    /**
     * Also restarts alias numbering, since aliases come from the list size.
     */
    public void clear() {
        devices.clear();
    }

    /**
     * Returns the live list itself, so changes made through it affect the manager.
     */
    public List<DeviceInfo> getDevices() {
        return devices;
    }

    /**
     * registerDevice creates every entry with reported set to true, so this differs from
     * getDevices only if a caller clears the flag.
     */
    public List<DeviceInfo> getReportedDevices() {
        List<DeviceInfo> list = new ArrayList<>();
        for (DeviceInfo device : devices) {
            if (device.reported) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * Excludes finished devices (status 1); offline and error devices are still included.
     */
    public List<DeviceInfo> getAvailableDevices() {
        List<DeviceInfo> list = new ArrayList<>();
        for (DeviceInfo device : devices) {
            if (device.status != 1 && device.reported) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * Status above 1: offline (2) and the error codes from reportProgress (3, 4 or larger).
     */
    public List<DeviceInfo> getErrorDevices() {
        List<DeviceInfo> list = new ArrayList<>();
        for (DeviceInfo device : devices) {
            if (device.status > 1) {
                list.add(device);
            }
        }
        return list;
    }
}
