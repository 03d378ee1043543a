/*
 * Example start: plays the game engine's part, and no more, under Robolectric, which stands in for the
 * device and the browser engine. It starts HostActivity, then reads the engine's calls from standard
 * input, one a line: "<class>.<method> <arguments separated by spaces>", or "click <button text>" to
 * press that button of the showing dialog. Each call is made on the main thread; the runner prints its
 * return value, then the toasts, started activities (from which the user comes straight back) and
 * dialog that it brought.
 */
package com.briralin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EngineRunner {
    private Application application;
    private int toastsSeen;
    private Dialog dialogSeen;
    private ActivityController<HostActivity> controller;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(EngineRunner.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // What a device has and the bare stand-in lacks: an external storage volume, all-files access
        // not yet granted (as after a fresh install) and a sticky battery broadcast.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(application.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), application.getPackageName(), AppOpsManager.MODE_ERRORED);
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, Integer.getInteger("battery.status", BatteryManager.BATTERY_STATUS_DISCHARGING))
                .putExtra(BatteryManager.EXTRA_PLUGGED, Integer.getInteger("battery.plugged", 0)));
        controller = Robolectric.buildActivity(HostActivity.class).setup();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            try {
                call(line.trim().split("\\s+"));
            } catch (Throwable error) {
                System.out.println("error: " + (error instanceof InvocationTargetException ? error.getCause() : error));
            }
            shadowOf(Looper.getMainLooper()).idle();
            report();
            // The browser engine's stand-in reports each later load of every WebView as a page load.
            forEachView(currentActivity().findViewById(android.R.id.content), view -> {
                if (view instanceof WebView) shadowOf((WebView) view).performSuccessfulPageLoadClientCallbacks();
            });
        }
    }

    private void call(String[] words) throws Exception {
        if (words[0].equals("click")) {
            String text = String.join(" ", Arrays.copyOfRange(words, 1, words.length));
            List<Button> buttons = new ArrayList<>();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                forEachView(dialog.getWindow().getDecorView(), view -> {
                    if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(text)) buttons.add((Button) view);
                });
            }
            if (buttons.isEmpty()) throw new IllegalStateException("no showing dialog has a button " + text);
            buttons.get(0).performClick();
            return;
        }
        int dot = words[0].lastIndexOf('.');
        String name = words[0].substring(dot + 1);
        String[] arguments = Arrays.copyOfRange(words, 1, words.length);
        for (Method method : Class.forName(words[0].substring(0, Math.max(dot, 0))).getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                Object[] values = new Object[arguments.length];
                for (int i = 0; i < values.length; i++) values[i] = convert(arguments[i], method.getParameterTypes()[i]);
                Object result = method.invoke(null, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("= " + (result instanceof byte[] ? ((byte[]) result).length + " bytes" : result));
                }
                return;
            }
        }
        throw new NoSuchMethodException(words[0] + " with " + arguments.length + " arguments");
    }

    private static Object convert(String value, Class<?> type) {
        if (type == int.class) return Integer.parseInt(value);
        if (type == float.class) return Float.parseFloat(value);
        if (type == boolean.class) return Boolean.parseBoolean(value);
        return value;
    }

    private void report() {
        List<Toast> toasts = shadowOf(application).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.getAction());
            // The device stand-in shows no other screen, so the user is back in the host at once.
            Activity host = currentActivity();
            controller.pause().stop().restart().start().resume();
            shadowOf(Looper.getMainLooper()).idle();
            if (currentActivity() != host) System.out.println("recreated: " + currentActivity().getClass().getSimpleName());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
            dialogSeen = dialog;
            List<String> texts = new ArrayList<>();
            forEachView(dialog.getWindow().getDecorView(), view -> {
                if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
                    String text = ((TextView) view).getText().toString();
                    texts.add(view instanceof Button ? "[" + text + "]" : text);
                }
            });
            System.out.println("dialog: " + String.join(" | ", texts));
        }
    }

    /** The host in front; "Open Settings" recreates it as a new instance. */
    private static Activity currentActivity() {
        return ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
    }

    private static void forEachView(View view, Consumer<View> action) {
        action.accept(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) forEachView(((ViewGroup) view).getChildAt(i), action);
        }
    }
}
