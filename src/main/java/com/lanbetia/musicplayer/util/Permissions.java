package com.lanbetia.musicplayer.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Permissions
{
    final String TAG = "Permissions.java";

    /**
     * Static, so the callback from the most recently constructed instance receives every result,
     * including those passed to the static permissionResultReturned.
     */
    static CallBack callBack;
    Activity activity;
    int code;
    public Permissions(CallBack callBackFrom, Activity activityFrom, int requestCode)
    {
        callBack = callBackFrom;
        activity = activityFrom;
        code = requestCode;
    }

    /**
     * Calls Granted() immediately when every permission is already held. Otherwise only the
     * missing permissions are requested, and the outcome arrives later through
     * permissionResultReturned.
     */
    public void requestPermissionIfNeccessary(String[] permissions)
    {
        List<String> permissionsNeeded = new ArrayList<String>();
        for (String permission : permissions)
        {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                permissionsNeeded.add(permission);
            }
        }
        if(permissionsNeeded.isEmpty())
        {
            if (callBack != null)
            {
                callBack.Granted();
            }
            else
            {
                Log.e(TAG, "error returning permissions result");
            }
        }
        else{
            requestPermission(permissionsNeeded);
        }
    }
    /**
     * requests the permission listed in the list
     *
     * @param list
     */
    private void requestPermission(List<String> list)
    {
        // The toast is only extra; the system request below runs whether or not a rationale is
        // due.
        if (needPermissionsRationale(list))
        {
            //User has denied the permission before
            Toast.makeText(activity, "This webpage is requesting for permission get your location", Toast.LENGTH_LONG).show();
        }
        //Request the permission
        ActivityCompat.requestPermissions(activity, list.toArray(new String[list.size()]), code);

    }

    /**
     * Check for the rationale to display
     *
     * @param list
     * @return true if a rationale should be shown for any permission in the list
     */
    private boolean needPermissionsRationale(List<String> list)
    {
        for (String permission : list)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * This method must be invoked in the onRequestPermissionsResult(..) method of the activity
     *
     * Params -- same as that of the onRequestPermissionsResult(..) parameter
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public static void permissionResultReturned(int requestCode, String[] permissions, int[] grantResults)
    {
            // Only the first result is checked, so with several permissions onGranted() fires
            // whenever the first one was granted. An empty result, as from a cancelled request,
            // counts as denied.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    )
            {
                //Allow action
                if (callBack != null)
                {
                    callBack.onGranted();
                }
            }

            else
            {

                if (callBack != null)
                {
                    callBack.Denied();
                }
            }
    }
    /**
     * Granted() means nothing needed requesting, while onGranted() means the user accepted a
     * request.
     */
    public interface CallBack
    {
        void onGranted();
        void Granted();
        void Denied();
    }


}
