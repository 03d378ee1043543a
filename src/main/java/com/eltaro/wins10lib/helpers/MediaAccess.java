/*
 * On Android 11 and above, checks whether the app holds all-files access and, if it does not,
 * shows a dialog that offers to open the system settings page for it. The stored context is used
 * both to build the dialog and as the Activity to recreate, on the user's return, or finish.
 * SetContext must therefore be given an Activity before MediaChecker runs. Below API 30 nothing is
 * shown.
 */
package com.eltaro.wins10lib.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public class MediaAccess extends Activity {
    /**
     * Shared by every static call; it is set by SetContext and cast to Activity inside both button
     * handlers.
     */
    private static Context context;
    public static void SetContext(Context context) {
        MediaAccess.context = context;
    }
    int sdf;
    public static void MediaChecker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11 (API 30) and above
            // Ask for all-files access if it has not been granted
            if (!Environment.isExternalStorageManager()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Windows 10 Warning");
                builder.setMessage("Permission is required to create a folder called Windows 10 on your device");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "Open Settings",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent();
                                // Opens the system page where the user grants all-files access.
                                // The dialog is then dismissed and the activity recreated when the
                                // user comes back from settings.
                                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                context.startActivity(intent);
                                dialog.cancel();
                                Activity activity = (Activity) context;
                                activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                                    @Override
                                    public void onActivityResumed(Activity resumed) {
                                        resumed.unregisterActivityLifecycleCallbacks(this);
                                        activity.recreate();
                                    }
                                    @Override public void onActivityCreated(Activity created, Bundle savedInstanceState) {}
                                    @Override public void onActivityStarted(Activity started) {}
                                    @Override public void onActivityPaused(Activity paused) {}
                                    @Override public void onActivityStopped(Activity stopped) {}
                                    @Override public void onActivitySaveInstanceState(Activity saving, Bundle outState) {}
                                    @Override public void onActivityDestroyed(Activity destroyed) {}
                                });
                            }
                        });
                builder.setNegativeButton(
                        "Back",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Declining closes every activity in the task and ends the
                                // process, so the app does not go on without the permission.
                                Activity activity = (Activity) context;
                                activity.finishAffinity();
                                System.exit(0);
                                dialog.cancel();
                                Toast.makeText(context, "Need Permission", Toast.LENGTH_LONG).show();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }
}
