package com.oblafen.airmenuprint;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblafen.airmenuprint.printer.PrinterInterface;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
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
    public ActivityController<POSActivity> posController;
    private int startId = 0;

    public AppHost() {
        // the device can play the alert sound
        Uri alert = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alert);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alert), new ShadowMediaPlayer.MediaInfo(500, 0));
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

    /** Android ends the activity and the service, so nothing of this test runs into the next. */
    public void close() {
        if (posController != null) {
            posController.close();
        }
        if (activityController != null) {
            activityController.close();
        }
        serviceController.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and starts AMPrintService for every start the app has asked for. */
    public void idle() {
        // time passes too, so that layout passes and their selection callbacks run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public <T extends View> T view(int id) {
        return activityController.get().findViewById(id);
    }

    public void click(int id) {
        view(id).performClick();
        idle();
    }

    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    public boolean shows(int id) {
        return view(id) != null && view(id).isShown();
    }

    /** The status line of the connected or disconnected screen. */
    public String status() {
        return ((TextView) view(R.id.textViewStatusValue)).getText().toString();
    }

    /** All texts on screen, as one string. */
    public String screen() {
        return String.join(" | ", shownTexts(activityController.get().getWindow().getDecorView()));
    }

    public void waitForText(String text) {
        waitFor("'" + text + "' on screen, showing: " + screen(), () -> screen().contains(text));
    }

    /** The texts a dialog shows. */
    public String screenOf(Dialog dialog) {
        return String.join(" | ", shownTexts(dialog.getWindow().getDecorView()));
    }

    /** The dialog on top, if it is showing. */
    public androidx.appcompat.app.AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (androidx.appcompat.app.AlertDialog) dialog : null;
    }

    public void clickDialog(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    public void login(String username, String password) {
        type(R.id.editTextUsername, username);
        type(R.id.editTextPassword, password);
        click(R.id.buttonLogin);
    }

    /** Picks the spinner entry with this text and presses the step's button. */
    public void choose(int spinnerId, String entry, int buttonId) {
        Spinner spinner = view(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(entry)) {
                spinner.setSelection(i);
                idle();
                click(buttonId);
                return;
            }
        }
        throw new AssertionError(entry + " is not offered");
    }

    /** Fills the printer form's field with this configuration key. */
    public void configure(String key, String value) {
        ((TextView) view(R.id.linearLayoutPrinterConfigurations).findViewWithTag(key)).setText(value);
    }

    /** What the printer form's field with this configuration key holds. */
    public String configured(String key) {
        return ((TextView) view(R.id.linearLayoutPrinterConfigurations).findViewWithTag(key)).getText().toString();
    }

    /** From the login screen to the flag configuration, as owner of E1 with the network printer on this port. */
    public void setUpNetworkPrinter(int port) {
        login("owner@example.com", "secret");
        waitFor("the printer step", () -> shows(R.id.buttonPrinter));
        choose(R.id.spinnerPrinterType, app.getString(R.string.printer_interface_network), R.id.buttonPrinter);
        configure("NUM_OF_CHAR_COLS", "32");
        configure("IP", "127.0.0.1");
        configure("PORT", String.valueOf(port));
        click(R.id.buttonPrinterConfigurations);
        waitFor("the flag configuration", () -> shows(R.id.flagConfigurationView));
    }

    /** POS build: from the login screen as owner of E1, through the division and the printer, to this role. */
    public void setUpPos(PrinterInterface.PrinterType printer, String role) {
        login("owner@example.com", "secret");
        // one POS and one division, each chosen by itself
        waitFor("the printer step", () -> shows(R.id.buttonPrinter));
        choose(R.id.spinnerPrinterType, printer.getDisplayName(app), R.id.buttonPrinter);
        if (role != null) {
            waitFor("the role step", () -> shows(R.id.buttonPOSRole));
            choose(R.id.spinnerPOSRole, role, R.id.buttonPOSRole);
        }
        waitFor("the connected status", () -> shows(R.id.imageViewConnOk));
    }

    /** Opens POSActivity with the intent MainActivity started, as Android would. */
    public POSActivity openPos() {
        Intent intent = shadowOf(activityController.get()).getNextStartedActivity();
        activityController.pause().stop();
        posController = Robolectric.buildActivity(POSActivity.class, intent).setup();
        idle();
        return posController.get();
    }

    /** Saves the flag configuration as it stands and waits until the service is connected. */
    public void saveFlagsAndConnect() {
        click(R.id.buttonSave);
        waitFor("the connected status", () -> shows(R.id.imageViewConnOk));
    }

    /** Adds a flag line in prompt mode with this flag and action. */
    public void addFlagLine(String flagName, FlagConfiguration.FlagAction action) {
        Spinner onReceive = view(R.id.spinnerOnReceive);
        if (onReceive.getSelectedItemPosition() != SetupData.OrderHandlingType.PROMPT.ordinal()) {
            onReceive.setSelection(SetupData.OrderHandlingType.PROMPT.ordinal());
            idle();
        }
        click(R.id.buttonAddFlag);
        ViewGroup lines = view(R.id.linearLayoutFlags);
        View line = lines.getChildAt(lines.getChildCount() - 1);
        Spinner flag = line.findViewById(R.id.spinnerFlag);
        for (int i = 0; i < flag.getCount(); i++) {
            if (flag.getItemAtPosition(i).equals(flagName)) {
                flag.setSelection(i);
            }
        }
        ((Spinner) line.findViewById(R.id.spinnerAction)).setSelection(action.ordinal());
        idle();
    }

    /** An order for E1 from this client, one of each item. */
    public static JsonObject order(String firstName, String... items) {
        JsonObject order = new JsonObject();
        order.addProperty("enterpriseId", "E1");
        order.addProperty("firstName", firstName);
        order.addProperty("lastName", "Silva");
        order.addProperty("username", firstName.toLowerCase() + "@example.com");
        JsonArray lines = new JsonArray();
        for (String item : items) {
            JsonObject line = new JsonObject();
            line.addProperty("name", item);
            line.addProperty("quantity", 1);
            lines.add(line);
        }
        order.add("items", lines);
        return order;
    }

    /** The prompt on screen, or null. */
    public PromptOrderView prompt() {
        ViewGroup main = view(R.id.constraintLayoutMain);
        return main != null && main.getChildAt(0) instanceof PromptOrderView ? (PromptOrderView) main.getChildAt(0) : null;
    }

    /** The prompt's button with this text, or null. */
    public Button promptButton(String text) {
        ViewGroup flags = prompt().findViewById(R.id.linearLayoutFlags);
        for (int i = 0; i < flags.getChildCount(); i++) {
            if (flags.getChildAt(i) instanceof Button && ((Button) flags.getChildAt(i)).getText().toString().equals(text)) {
                return (Button) flags.getChildAt(i);
            }
        }
        return null;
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
