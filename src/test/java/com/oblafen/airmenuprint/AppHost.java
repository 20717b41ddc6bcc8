package com.oblafen.airmenuprint;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests and the start: grants what the app asks for, creates
 * AMPrintService when it is bound, starts it when the app starts it, and runs the main looper.
 */
public class AppHost {
    public static final String[] PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_CONNECT};

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<AMPrintService> serviceController;
    public final AMPrintService service;
    public ActivityController<MainActivity> activityController;
    private int startId = 0;

    public AppHost() {
        Intent intent = new Intent(app, AMPrintService.class);
        serviceController = Robolectric.buildService(AMPrintService.class, intent).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AMPrintService.class), service.onBind(intent));
    }

    public AppHost grantAll() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        return this;
    }

    /** Opens MainActivity as the launcher does. */
    public MainActivity launch() {
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return activityController.get();
    }

    /** Runs the main looper and starts AMPrintService for every start the app has asked for. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(AMPrintService.class.getName())) {
                serviceController.withIntent(started).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles until the condition holds, for work done on the app's own threads. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of every shown TextView (buttons included) under the view. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
