/*
 * Runs both MediaChecker methods on a started host with external storage present and all-files
 * access set through the app-op for managing external storage. When the app-op is not allowed,
 * each checker must show a warning dialog whose positive button starts the all-files-access
 * settings screen and whose negative button finishes the host and ends the process with status 0.
 * When the app-op is allowed, neither checker shows anything.
 */
package com.eltaro.wins10lib.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.briralin.example.HostActivity;

import java.security.Permission;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Both MediaCheckers, the new one (helpers) and the old one (wins_10_simulator), as the host joins them. */
@RunWith(RobolectricTestRunner.class)
public class MediaCheckerTest {
    /**
     * Each test runs both checkers in turn on the same started host, so the second sees whatever
     * the first left behind.
     */
    private static final List<Runnable> CHECKERS =
            List.of(MediaAccess::MediaChecker, com.briralin.wins_10_simulator.MediaAccess::MediaChecker);

    private ActivityController<HostActivity> controller;

    @Before
    public void startHost() {
        // Adds an external storage volume before the host starts, as a device has one.
        ShadowEnvironment.addExternalDir("sdcard");
        controller = Robolectric.buildActivity(HostActivity.class).setup();
    }

    /**
     * MODE_ERRORED stands for access not yet granted and MODE_ALLOWED for access granted, both set
     * for this app's own uid and package.
     */
    private static void setAllFilesAccess(int mode) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), application.getPackageName(), mode);
    }

    /**
     * Returns the resumed activity; after the host is recreated this is a new instance, while the
     * controller keeps driving the lifecycle.
     */
    private static Activity currentHost() {
        return ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
    }

    /**
     * Runs a checker and returns its dialog after checking that it shows and has the expected
     * title and message.
     */
    private static AlertDialog showDialog(Runnable checker) {
        checker.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Windows 10 Warning", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Permission is required to create a folder called Windows 10 on your device",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void openSettingsStartsTheAllFilesAccessScreenAndRecreatesTheHostOnReturn() {
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        for (Runnable checker : CHECKERS) {
            Activity host = currentHost();
            AlertDialog dialog = showDialog(checker);
            // Pressing the positive button posts work, so the looper is idled before the started
            // activity is read.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(host).getNextStartedActivity().getAction());
            assertFalse(dialog.isShowing());
            // The host is still the same instance while the settings screen is in front.
            assertSame(host, currentHost());
            // The user comes back from the settings screen.
            controller.pause().stop().restart().start().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(host, currentHost());
        }
    }

    @Test
    public void backFinishesTheTaskAndEndsTheProcess() {
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        SecurityManager previous = System.getSecurityManager();
        for (Runnable checker : CHECKERS) {
            Activity host = currentHost();
            AlertDialog dialog = showDialog(checker);
            // Stops System.exit, and reports it, so that the test's own process goes on.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission permission) {
                }

                @Override
                public void checkExit(int status) {
                    // Turning System.exit into an exception lets the test read the exit status
                    // from the message.
                    throw new SecurityException("exit " + status);
                }
            });
            try {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // fail throws an AssertionError, not a SecurityException, so the catch below does
                // not swallow it.
                fail("the process was not ended");
            } catch (SecurityException exit) {
                assertEquals("exit 0", exit.getMessage());
            } finally {
                // The previous manager is restored even if the click throws something else, so
                // later tests can exit normally.
                System.setSecurityManager(previous);
            }
            // isFinishing is true even though exit cut the click short, so the host must be
            // finished before the process is ended.
            assertTrue(host.isFinishing());
        }
    }

    @Test
    public void withAllFilesAccessNothingIsShown() {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        CHECKERS.forEach(Runnable::run);
        // Robolectric resets its state for each test, so a null latest dialog means neither
        // checker built one.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
