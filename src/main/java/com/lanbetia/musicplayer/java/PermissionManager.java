/*
 * Requests runtime permissions and reports the outcome through a CallBack. getInstance builds a
 * fresh manager on each call and overwrites the static callback. requestPermissionIfNeccessary
 * calls Granted at once when nothing is missing; otherwise it asks the system, showing the message
 * as a toast first if any permission needs a rationale. The activity must pass its permission
 * result to the static permissionResultReturned, which calls onGranted or Denied.
 */
package com.lanbetia.musicplayer.java;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    Activity activity;
    final String TAG = "PermissionManager.java";
    private String message;
    /**
     * Static so that permissionResultReturned can reach it. Only the callback from the most recent
     * getInstance call is used.
     */
    static CallBack callBack;

    private static PermissionManager ourInstance;
    private PermissionManager(Activity activity, CallBack callBack, String message) {
        PermissionManager.callBack = callBack;
        this.activity = activity;
        this.message = message;
    }

    public static PermissionManager getInstance(Activity activity, CallBack callBack, String message) {
        ourInstance = new PermissionManager(activity, callBack, message);
        return ourInstance;
    }

    public static void permissionResultReturned(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result decides. If two permissions are requested and the first is granted
        // while the second is denied, onGranted still runs. An empty result array, as when the
        // request is cancelled, reports Denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (callBack != null)
                callBack.onGranted(requestCode);
        } else {
            if (callBack != null)
                callBack.Denied(requestCode);
        }
    }

    /**
     * Asks only for the permissions not yet held. For example, if three are passed and one is
     * already granted, two are requested.
     */
    public void requestPermissionIfNeccessary(String[] permissionArr, int requestCode) {
        List<String> permissionsNeeded = new ArrayList<>();
        for (String perm : permissionArr) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(perm);
            }
        }
        if (permissionsNeeded.isEmpty()) {
            if (callBack != null)
                callBack.Granted(requestCode);
            else {
                Log.e(TAG, "error returning permissions result");
            }
        } else {
            requestPermission(permissionsNeeded, requestCode);
        }
    }

    private void requestPermission(List<String> permissions, int requestCode) {
        if (needPermissionsRationale(permissions)) {
            Toast.makeText(activity, this.message, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity,
                permissions.toArray(new String[permissions.size()]), requestCode);
    }

    /**
     * Returns true when any one permission needs a rationale, so the toast shows once however many
     * need it.
     */
    private boolean needPermissionsRationale(List<String> permissions) {
        for (String perm : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                // if it needs this  turn 'true' or else 'false'
                return  true;
            }
        }
        return  false;
    }

    public interface CallBack{
        void Granted(int requestCode);
        void Denied(int requestCode);
        void onGranted(int requestCode);
    }
}
