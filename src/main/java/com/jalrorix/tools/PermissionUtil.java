/*
 * Runs an action once runtime permissions are held. request checks every permission first and
 * calls back at once when all are granted; otherwise it adds a view-less RequestFragment to the
 * activity, which asks in onCreate, removes itself on the answer and calls back only if every
 * permission was granted. The activity must be a FragmentActivity, or the cast fails.
 */
package com.jalrorix.tools;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.jalrorix.util.Utils;

public class PermissionUtil {

    /**
     * Asks for the permissions not granted yet; the callback runs once all are granted.
     */
    public static void requestPermissionFirst(Activity activity, GrantedCallback callback, String... permissions) {
        request(activity, callback, false, permissions);
    }

    /**
     * Like requestPermissionFirst, and tells the user when a permission was refused.
     */
    public static void requestPermission(Activity activity, GrantedCallback callback, String... permissions) {
        request(activity, callback, true, permissions);
    }

    private static void request(Activity activity, GrantedCallback callback, boolean tellDenied, String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            // &= goes on through every permission, and a single ungranted one makes the whole set
            // ungranted. With no permissions passed, granted stays true and the callback runs at
            // once.
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.action();
            return;
        }
        // The request is handed over in plain fields on this instance before it is added; a
        // fragment the system recreates has none of them, which onCreate checks for.
        RequestFragment fragment = new RequestFragment();
        fragment.callback = callback;
        fragment.tellDenied = tellDenied;
        fragment.permissions = permissions;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, "permission_request").commitAllowingStateLoss();
    }

    public interface GrantedCallback {
        void action();
    }

    /**
     * A view-less fragment that asks for the permissions and receives the answer.
     */
    public static class RequestFragment extends Fragment {
        private GrantedCallback callback;
        private boolean tellDenied;
        private String[] permissions;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // recreated without a request to make
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // Request code 1 is the only one used, so the result handler does not check it.
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // Starting from length > 0 makes an empty result array count as refused.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            // The fragment removes itself before acting on the answer, whatever the answer is.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (granted) {
                callback.action();
            } else if (tellDenied && getActivity() != null) {
                Utils.toast(getActivity(), "没有获得所需的权限");
            }
        }
    }
}
