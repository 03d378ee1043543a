/*
 * Asks for all-files access on Android 11 and later when the app does not already have it, and
 * does nothing on older versions. In the dialog, Open Settings opens the system screen for that
 * permission and arranges for the activity to be recreated on its return. Back closes the task's
 * activities and ends the process. SetContext must receive an Activity before MediaChecker is
 * called.
 */
package com.briralin.wins_10_simulator;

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
    private static Context context;

    public static void SetContext(final Context c) {
        context = c;
    }

    public static void MediaChecker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // isExternalStorageManager exists only from API 30 (R), which is why the SDK check
            // wraps it.
            if (!Environment.isExternalStorageManager()) {
                //Create the builder
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Windows 10 Warning");    //Set title
                builder.setMessage("Permission is required to create a folder called Windows 10 on your device");
                // The back key can dismiss the dialog without running either button, which leaves
                // the permission unrequested.
                builder.setCancelable(true);
                builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                context.startActivity(intent);
                        // When the user comes back from settings the activity is recreated so its
                        // startup runs again.
                        dialog.cancel();
                        ((Activity)context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                            // The callback is registered while this activity is still in front, so
                            // the first resume it sees is the return from Settings. Removing it
                            // before recreate keeps it from firing again for this dialog.
                            public void onActivityResumed(Activity activity) {
                                activity.unregisterActivityLifecycleCallbacks(this);
                                activity.recreate();
                            }
                            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
                            public void onActivityStarted(Activity activity) {}
                            public void onActivityPaused(Activity activity) {}
                            public void onActivityStopped(Activity activity) {}
                            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
                            public void onActivityDestroyed(Activity activity) {}
                        });
                    }
                });
                builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
                    // finishAffinity closes this activity and those below it in the same task, and
                    // System.exit then ends the process.
                    public void onClick(DialogInterface dialog, int id) {
                        ((Activity)context).finishAffinity();
                        System.exit(0);
                        dialog.cancel();
                        Toast.makeText(context, "Need Permission", Toast.LENGTH_LONG).show();
                    }
                });
                //Create the alert dialog using alert dialog builder
                AlertDialog alert = builder.create();
                //Finally, display the dialog
                alert.show();
            }
        }
    }
    int sdf;

}
