/*
 * Reads the battery state from the sticky ACTION_BATTERY_CHANGED intent and decides whether the
 * device counts as charging: the status is CHARGING, or the plug type is USB or AC. The three
 * Charging methods each repeat that test. Charging reports the answer as a toast posted to the UI
 * thread, Charging2 returns it as a boolean, and Charging3 returns it as 1 or 0. SetContext must
 * be called first, and Charging also needs that context to be an Activity.
 */
package com.briralin.wins10sim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.Toast;

public class BattaryManager {
    private static Context context;
    public static void SetContext(final Context c) {
        context = c;
    }
    public static void Charging() {
        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // A null receiver just returns the current sticky battery intent
        Intent batteryStatus = context.registerReceiver(null, ifilter);
//Are we charging / charged?
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

//How are we charging?
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        // Any one condition is enough. For example, status FULL with an AC cable gives true
        // through acCharge. A missing extra reads as -1, which matches no constant, so it adds
        // nothing. A wireless plug is not checked here, so it counts only when the status is
        // CHARGING.
        if(acCharge == true || usbCharge == true || isCharging == true){
            if(context != null)
        {((Activity)context).runOnUiThread(new Runnable()
        {
            public void run(){
                Toast.makeText(context, "Charging", Toast.LENGTH_LONG).show();
            }
        });}
        }
        else{
            if(context != null){((Activity)context).runOnUiThread(new Runnable()
            {
                public void run(){
                    Toast.makeText(context, "Not Charging", Toast.LENGTH_LONG).show();
                }
            });}
        }
    }
    /**
     * Runs the same test as Charging and returns the answer instead of showing a toast, so it
     * needs no Activity and no UI thread.
     */
    public static boolean Charging2(){
        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // A null receiver just returns the current sticky battery intent
        Intent batteryStatus = context.registerReceiver(null, ifilter);
//Are we charging / charged?
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

//How are we charging?
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        if(acCharge == true || usbCharge == true || isCharging == true){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Gives 1 when any of the three conditions holds and 0 otherwise, for callers that want an int
     * rather than a boolean.
     */
    public static int Charging3() {
        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        if (acCharge || usbCharge || isCharging) {
            return 1;
        } else {
            return 0;
        }
    }
}
