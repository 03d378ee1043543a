/*
 * Feeds sticky battery broadcasts to BattaryManager through a started host activity and checks
 * that its three charging queries agree on each case: Charging shows a "Charging" or "Not
 * Charging" toast, Charging2 returns a boolean and Charging3 returns 1 or 0.
 */
package com.briralin.wins10sim;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;

import com.briralin.example.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BattaryManagerTest {
    @Test
    public void chargingFollowsTheStatusAndPlugOfTheStickyBatteryBroadcast() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Each row is status, plug and expected result; for example, a discharging status with USB
        // plugged in is still expected to count as charging, so that row ends in 1.
        int[][] cases = { // status, plug, charging
                {BatteryManager.BATTERY_STATUS_CHARGING, 0, 1},
                {BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_PLUGGED_USB, 1},
                {BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_PLUGGED_AC, 1},
                {BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 0},
                {BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_WIRELESS, 0},
        };
        for (int[] battery : cases) {
            // Each sticky broadcast for the same action replaces the one before it, so the queries
            // read only this row's status and plug.
            host.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_STATUS, battery[0])
                    .putExtra(BatteryManager.EXTRA_PLUGGED, battery[1]));
            BattaryManager.Charging();
            assertEquals(battery[2] == 1 ? "Charging" : "Not Charging", ShadowToast.getTextOfLatestToast());
            assertEquals(battery[2] == 1, BattaryManager.Charging2());
            assertEquals(battery[2], BattaryManager.Charging3());
        }
    }
}
