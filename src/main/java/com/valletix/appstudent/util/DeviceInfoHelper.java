package com.valletix.appstudent.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.valletix.appstudent.App;

import java.util.UUID;

/**
 * The device's id, as the server and the classroom control know it. It is the Android id, or a
 * random id kept in the preferences where the system has none.
 */
public class DeviceInfoHelper {
    private static DeviceInfoHelper instance;

    public String deviceId;

    public static class DeviceInfo {
        public String devId;
        public String deviceModel;
    }

    private DeviceInfoHelper(Context context) {
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
            deviceId = preferences.getString("device_id", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString("device_id", deviceId).apply();
            }
        }
    }

    public static synchronized DeviceInfoHelper getInstance() {
        if (instance == null) {
            instance = new DeviceInfoHelper(App.getInstance());
        }
        return instance;
    }

    public static DeviceInfo getDeviceInfo() {
        DeviceInfo info = new DeviceInfo();
        info.devId = getInstance().deviceId;
        info.deviceModel = Build.MODEL;
        return info;
    }
}
