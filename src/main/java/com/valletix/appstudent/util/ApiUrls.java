package com.valletix.appstudent.util;

import android.app.Activity;

import com.valletix.appstudent.App;

import java.io.File;

public class ApiUrls {

    /**
     * The school server's API root, ending in "/". The server's root comes from the server.url
     * setting.
     */
    public static String getBaseUrl() {
        return System.getProperty("server.url", "") + "/api/";
    }

    public static String getApiUrl() {
        return getBaseUrl();
    }

    /**
     * Folder for test downloads; made if missing.
     */
    public static File getDownloadDir() {
        File dir = new File(App.getInstance().getCacheDir(), "download");
        dir.mkdirs();
        return dir;
    }

    /**
     * A live activity of the given class that is not finishing, or null.
     */
    public static Activity findActivity(String className) {
        for (Activity activity : App.getInstance().getActivities()) {
            if (activity.getClass().getName().equals(className) && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    public static void finishAll() {
        for (Activity activity : App.getInstance().getActivities()) {
            activity.finish();
        }
    }
}
