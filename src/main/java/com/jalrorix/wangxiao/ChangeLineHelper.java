package com.jalrorix.wangxiao;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.event.ChangeLineEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Video routes: a route key is the host (with port, if any) that serves the videos instead of the
 * host in their url. The chosen key is kept in the preferences. On the class screen an instance
 * changes the route (the routes known are those the lesson screen saved in the cached file
 * "routes") and asks for the player on the new one with a ChangeLineEvent.
 */
public class ChangeLineHelper {
    private static final String ROUTE_KEY = "video_route";

    private Activity activity;
    private JalrorixNiceDialog dialog;

    public ChangeLineHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * auto: takes the route after the current one; otherwise the user picks one from a list.
     */
    public void changeLine(boolean auto) {
        if (activity == null) {
            return;
        }
        final List<String[]> routes = loadRoutes();
        if (routes.size() < 2) {
            if (!auto) {
                Utils.toast(activity, "没有其他线路可切换");
            }
            return;
        }
        String current = getRoute(activity);
        int index = -1;
        for (int i = 0; i < routes.size(); i++) {
            if (TextUtils.equals(routes.get(i)[0], current)) {
                index = i;
            }
        }
        if (auto) {
            switchTo(routes.get((index + 1) % routes.size()));
            return;
        }
        dismiss();
        List<DialogUtil.Action> actions = new ArrayList<>();
        for (int i = 0; i < routes.size(); i++) {
            final String[] route = routes.get(i);
            DialogUtil.Action action = new DialogUtil.Action();
            action.action = i == index ? route[1] + "（当前）" : route[1];
            action.listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog = null;
                    switchTo(route);
                }
            };
            actions.add(action);
        }
        dialog = DialogUtil.showButtonsDialog(activity, "切换线路", "视频卡顿时可以换一条线路试试", actions);
    }

    private void switchTo(String[] route) {
        if (TextUtils.equals(route[0], getRoute(activity))) {
            return;
        }
        Logger.d("切换到线路：" + route[1]);
        saveRoute(activity, route[0]);
        EventBus.getDefault().post(new ChangeLineEvent(false, false, null, 0));
    }

    /**
     * The routes as {key, name}.
     */
    private List<String[]> loadRoutes() {
        List<String[]> routes = new ArrayList<>();
        try {
            String json = FileUtil.FileToString(FileUtil.getCachedFile(activity, "routes"), "utf-8");
            for (JsonElement element : new JsonParser().parse(json).getAsJsonArray()) {
                JsonObject route = element.getAsJsonObject();
                routes.add(new String[]{route.get("key").getAsString(), route.get("name").getAsString()});
            }
        } catch (IOException | RuntimeException e) {
            Logger.d("没有线路列表：" + e);
        }
        return routes;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
            dialog = null;
        }
    }

    public void destroy() {
        dismiss();
        activity = null;
    }

    public static String getRoute(Context context) {
        return PreferenceUtil.getSharePref(context, ROUTE_KEY, null);
    }

    public static void saveRoute(Context context, String key) {
        PreferenceUtil.setSharePref(context, ROUTE_KEY, key);
    }

    /**
     * The url as the server gave it, with no route applied.
     */
    public static String getUrlWithoutRoute(Context context, String videoUrl) {
        return videoUrl;
    }

    /**
     * The url on the saved route: its host replaced by the route key (unchanged when no route is
     * saved).
     */
    public static String getRealVideoUrl(Context context, String videoUrl) {
        String route = getRoute(context);
        if (TextUtils.isEmpty(route) || TextUtils.isEmpty(videoUrl)) {
            return videoUrl;
        }
        return Uri.parse(videoUrl).buildUpon().encodedAuthority(route).build().toString();
    }
}
