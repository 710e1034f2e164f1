/*
 * Entry screen that installs a crash handler writing to the public Downloads directory, asks for
 * storage permission through PermissionManager, and opens MusicActivity once access is granted. On
 * denial a dialog lets the user retry the request or close the app. Permission results come back
 * through onRequestPermissionsResult and are forwarded to PermissionManager, which calls the
 * callback.
 */
package com.lanbetia.musicplayer.activity

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.lanbetia.musicplayer.R
import com.lanbetia.musicplayer.java.Constants
import com.lanbetia.musicplayer.java.PermissionManager
import com.lanbetia.musicplayer.util.CustomExceptionHandler

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skips installing when a CustomExceptionHandler is already set, so recreating this
        // activity does not replace it again.
        if (Thread.getDefaultUncaughtExceptionHandler() !is CustomExceptionHandler)
            Thread.setDefaultUncaughtExceptionHandler(CustomExceptionHandler(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path))
        requestPermission()
    }

    fun init(){
        startActivity(Intent(this, MusicActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from MusicActivity does not
        // return here.
        finish()
    }

    private fun requestPermission() {
        PermissionManager.getInstance(this,
            object : PermissionManager.CallBack {
                override fun onGranted(requestCode: Int) {
                    init()
                }

                override fun Denied(requestCode: Int) {
                    showDialog()
                }

                override fun Granted(requestCode: Int) {
                    init()
                }
            }, "",
        ).requestPermissionIfNeccessary(
            Constants.PERMISSION_STORAGE,
            STORAGE_CODE
        )
    }

    fun showDialog(){
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.permission_storage))
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel, { di, which ->
                di.dismiss()
                this.finish()
            })
            .setPositiveButton(android.R.string.ok, { di, which ->
                di.dismiss()
                // Asks again, so the dialog repeats until permission is granted or Cancel closes
                // the activity.
                requestPermission()
            })
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Without this forwarding, the callback never learns the outcome of the request.
        PermissionManager.permissionResultReturned(requestCode, permissions, grantResults)
    }

    companion object{
        const val STORAGE_CODE = 200
    }


}
