/*
 * Runs the app's main screen. It binds to AMPrintService and walks the user through setup: login,
 * enterprise, POS, division on POS builds, printer type and settings, POS role, then order flags.
 * After that it shows the connection status with start, stop, pause, history and reset controls.
 * Each setup step hands the service an output collection or a callback, then draws the next step
 * on the UI thread by showing one group of views and hiding the rest. The service reports status,
 * order prompts, alerts, accept requests and history through the AMPrintServiceInterface methods,
 * and updateStatus rebuilds the screen from the service's own status. Runtime permissions are
 * asked one at a time from a queue before the service is started in the foreground, and the
 * strings is_pos, is_courier and is_taxi choose the path each build takes.
 */
package com.oblafen.airmenuprint;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;

import com.oblafen.airmenuprint.AMApiInterface.ActionCompleteCommand;
import com.oblafen.airmenuprint.AMApiInterface.OrderProcessCommand;
import com.oblafen.airmenuprint.AMPrintService.ActivateFlagCommand;
import com.oblafen.airmenuprint.AMPrintService.AlertType;
import com.oblafen.airmenuprint.AMPrintService.AppStatus;
import com.oblafen.airmenuprint.AMPrintService.HistoryCommand;
import com.oblafen.airmenuprint.SetupData.OrderHandlingType;
import com.oblafen.airmenuprint.printer.BluetoothPrinterInterface;
import com.oblafen.airmenuprint.printer.PrinterInterface;
import com.oblafen.airmenuprint.printer.PrinterInterface.ConfigurationType;
import com.oblafen.airmenuprint.printer.PrinterInterface.PrinterType;
import com.oblafen.airmenuprint.printer.USBPrinterInterface;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every button click comes back here through onClick, and every service event through the
 * AMPrintServiceInterface methods. Both paths end in the same setup and status helpers, which
 * decide which views are visible.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, AMPrintService.AMPrintServiceInterface {

    private boolean isFlagConfigurationShown = false; // Flag to prevent multiple setFlagConfigurations calls

    /**
     * Time format of the device locale, set in onCreate. It formats the pause-until text in the
     * status line and the choices in the pause menu.
     */
    private DateFormat timeFormat;

    private ConstraintLayout constraintLayoutMain;

    private ConstraintLayout constraintLayoutLogo;

    private ConstraintLayout constraintLayoutContent;

    private ImageButton buttonPause;

    private ImageButton buttonPlay;

    private ImageView imageView;

    private TextView textViewSetup;

    private TextView textViewError;

    private TextView textViewPassword;

    private TextView textViewStatusValue;

    private LinearLayout linearLayoutLogin;

    private LinearLayout linearLayoutEnterprise;

    private LinearLayout linearLayoutPOS;

    private LinearLayout linearLayoutDivision;

    private LinearLayout linearLayoutPOSRole;

    private LinearLayout linearLayoutPrinter;

    private LinearLayout linearLayoutPrinterConfigurations;

    private LinearLayout linearLayoutStatus;

    private Button buttonLogin;

    private Button buttonEnterprise;

    private Button buttonPOS;

    private Button buttonDivision;

    private Button buttonPOSRole;

    private Button buttonStart;

    private Button buttonPOSView;

    private ImageButton buttonStop;

    private ImageButton buttonHistory;

    private ImageButton buttonReset;

    private Button buttonPrinter;

    private Button buttonPrinterConfigurations;

    private ConstraintLayout progressBar;

    private ConstraintLayout alertOverlay;

    private ConstraintLayout acceptOrderProgressBar;

    private ValueAnimator opacityAnimator;

    private ConstraintLayout acceptDialog;

    private TextView acceptButton;

    private TextView refuseButton;

    private TextView acceptMessage;

    private EditText editTextUsername;

    private EditText editTextPassword;

    private Spinner spinnerEnterprise;

    private Spinner spinnerDivision;

    private Spinner spinnerPrinterType;

    private Spinner spinnerPOS;

    private Spinner spinnerPOSRole;

    private ImageView imageViewConnOk;

    private ImageView imageViewConnWarning;

    private ImageView imageViewConnNotOk;

    private ImageView imageViewConnPaused;

    private FlagConfigurationView flagConfigurationView;

    /**
     * Service object taken from the binder. onStop clears only backgroundServiceBound and leaves
     * this field set, so code that tests this field rather than the flag, such as onDestroy, can
     * still reach the service after unbinding. Only onServiceDisconnected sets it to null.
     */
    private AMPrintService backgroundService;

    /**
     * True from onServiceConnected until onStop or onServiceDisconnected. Most calls into the
     * service check this flag before they run.
     */
    private boolean backgroundServiceBound = false;

    /**
     * Holds the latest order-action error dialog. createOrderActionErrorDialog dismisses the one
     * held here before it builds a new one, so only one is shown at a time.
     */
    private AlertDialog printErrorAlertDialog = null;

    /**
     * Status that the screen was last drawn for. updateStatus redraws only when the service
     * reports a different status or a non-empty message is passed. doReset sets this back to
     * DISCONNECTED, so any other status reported afterwards redraws the screen.
     */
    private AppStatus currentAppStatus = AppStatus.DISCONNECTED;

    /**
     * Enterprise ids and enterpriseNames are filled together from entries sorted by name. The same
     * index gives an id and its name, which is how a spinner position is turned into an id.
     */
    private List<String> enterpriseIds;

    private List<String> enterpriseNames;

    /**
     * Id-to-name map from the last successful login. If the enterprise step then fails, the
     * enterprise screen is redrawn from this map together with the error.
     */
    private HashMap<String, String> returnUserEnterprises;

    /**
     * POS ids sorted in natural string order. The POS spinner shows this list as it is, so a
     * spinner position is also an index into it.
     */
    private List<String> returnPosIds;

    /**
     * Id-to-name map of the divisions from the last POS step. The two lists below are built from
     * it in name order, and an index into one is an index into the other.
     */
    private HashMap<String, String> returnDivisions;

    private List<String> returnDivisionIds;

    private List<String> returnDivisionNames;

    private boolean locationPermissionChecked = false;

    /**
     * History overlay built last. onBackPressed closes it while it is still attached to the
     * window.
     */
    private HistoryView historyView = null;

    private int FLAG_CONFIGURATION_REQUEST_CODE = 0x141;

    /**
     * Request code shared by every runtime permission request in this activity.
     * onRequestPermissionsResult answers only this code.
     */
    private int PERMISSION_REQUEST_CODE = 0x07B;

    /**
     * Length of one pause slot: 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes. Pause times are
     * rounded up to a multiple of it.
     */
    private int RESTRICTED_TIME_PERIOD = 30 * 60 * 1000;

    /**
     * Number of pause-until times the pause menu offers after its leading "no" entry.
     */
    private int RESTRICTED_TIME_PERIOD_COUNT = 10;

    /**
     * Delay before a POS build opens the order screen by itself: 15 * 1000 = 15,000 ms.
     */
    private int POS_TIMER = 15 * 1000;

    /**
     * Enterprise name copied from the service in updateStatus. While it is null, the
     * accept-request message is built without a name.
     */
    private String enterpriseName = null;

    /**
     * Pending automatic opening of the POS order screen. A touch on the main layout cancels it,
     * and each new run of setConnected replaces it.
     */
    Timer posTimer;

    EditText macAddressField;

    /**
     * Connection callbacks for the bound service. They keep backgroundService and
     * backgroundServiceBound in step and register this activity for service events.
     */
    private ServiceConnection backgroundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binding is in-process, so the binder is cast to AMPrintService.LocalBinder to
            // reach the service object itself.
            AMPrintService.LocalBinder binder = (AMPrintService.LocalBinder) service;
            backgroundService = binder.getService();
            backgroundServiceBound = true;
            // The activity registers for events before updateStatus draws, so no service event
            // after the first drawn state is lost.
            backgroundService.bindAMPrintServiceInterface(MainActivity.this);
            updateStatus(null);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls onServiceDisconnected when a bound service's process ends
            // unexpectedly, not when unbindService runs. On a normal unbind this code is not
            // reached.
            backgroundService.unbindAMPrintServiceInterface();
            backgroundServiceBound = false;
            backgroundService = null;
        }
    };

    /**
     * Printer type whose settings form is on screen. setSetupPrinterConfigurations sets it, and
     * the submit path reads it, since a button click carries no argument.
     */
    private PrinterType selectedPrinter;

    /**
     * Holds printer types in the same order as the display names in the printer spinner.
     * doSetupPrinter uses it to turn the spinner position back into a type.
     */
    private List<PrinterType> availablePrinters = new ArrayList<>();

    /**
     * Request code that onActivityResult checks for the screen that turns Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 1001;

    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 1002;

    private boolean isRequestingPermissions = false;

    /**
     * Callback waiting for the next onRequestPermissionsResult. Each request method sets it just
     * before asking, so the answer always goes to the latest request.
     */
    private PermissionResult pendingPermissionResult;

    /**
     * Not null while an order prompt has taken over the main layout. onOrderReceivedPromptDone
     * sets it back to null.
     */
    private PromptOrderView currentPromptOrderView = null;

    @Override
    protected void onStart() {
        super.onStart();

        // When every permission is already held, the queue runs straight through and
        // onAllPermissionsGranted starts and binds the service before the bind below runs.
        askPermissions();

        Intent intent = new Intent(this, AMPrintService.class);

        // BIND_AUTO_CREATE creates the service if it isn't running. backgroundService is set only
        // later, in onServiceConnected.
        bindService(intent, backgroundServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbind only what was bound: unbindService throws IllegalArgumentException for a
        // connection that isn't registered.
        if (backgroundServiceBound) {
            unbindService(backgroundServiceConnection);
            backgroundServiceBound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MainActivity", "onCreate called"); // Log the creation of MainActivity

        // The Firebase Cloud Messaging registration token arrives asynchronously and is stored
        // through SetupData as this device's id. If the fetch fails, nothing is stored.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            System.out.println("######## FCM Token: unable to retrive");
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        System.out.println("######## FCM Token: received");
                        // Save the token as the device id
                        SetupData.saveDeviceId(MainActivity.this, token);
                    }
                });

        timeFormat = android.text.format.DateFormat.getTimeFormat(this);

        // Keeps the screen on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Every findViewById call below needs this layout to be set first, or it returns null.
        setContentView(R.layout.activity_main);

        imageView = findViewById(R.id.imageView);

        textViewSetup = findViewById(R.id.textViewSetup);

        textViewError = findViewById(R.id.textViewError);

        textViewPassword = findViewById(R.id.textViewPassword);

        linearLayoutLogin = findViewById(R.id.linearLayoutLogin);

        linearLayoutEnterprise = findViewById(R.id.linearLayoutEnterprise);

        linearLayoutPOS = findViewById(R.id.linearLayoutPOS);

        linearLayoutDivision = findViewById(R.id.linearLayoutDivision);

        linearLayoutPrinter = findViewById(R.id.linearLayoutPrinter);

        linearLayoutPrinterConfigurations = findViewById(R.id.linearLayoutPrinterConfigurations);

        linearLayoutStatus = findViewById(R.id.linearLayoutStatus);

        buttonLogin = findViewById(R.id.buttonLogin);

        buttonEnterprise = findViewById(R.id.buttonEnterprise);

        buttonPOS = findViewById(R.id.buttonPOS);

        buttonDivision=findViewById(R.id.buttonDivision);

        buttonPrinter = findViewById(R.id.buttonPrinter);

        buttonPrinterConfigurations = findViewById(R.id.buttonPrinterConfigurations);

        buttonStart = findViewById(R.id.buttonStart);

        buttonStop = findViewById(R.id.buttonStop);

        buttonHistory = findViewById(R.id.buttonHistory);

        buttonReset = findViewById(R.id.buttonReset);

        constraintLayoutMain = findViewById(R.id.constraintLayoutMain);

        constraintLayoutLogo = findViewById(R.id.constraintLayoutLogo);

        constraintLayoutContent = findViewById(R.id.constraintLayoutContent);

        flagConfigurationView = findViewById(R.id.flagConfigurationView);

        imageViewConnOk = findViewById(R.id.imageViewConnOk);

        imageViewConnWarning = findViewById(R.id.imageViewConnWarning);

        imageViewConnNotOk = findViewById(R.id.imageViewConnNotOk);

        imageViewConnPaused = findViewById(R.id.imageViewConnPaused);

        buttonPause = findViewById(R.id.buttonPause);

        buttonPlay = findViewById(R.id.buttonPlay);

        buttonPOSView = findViewById(R.id.buttonPOSView);

        editTextUsername = findViewById(R.id.editTextUsername);

        editTextPassword = findViewById(R.id.editTextPassword);

        spinnerEnterprise = findViewById(R.id.spinnerEnterprise);

        spinnerPOS= findViewById(R.id.spinnerPOS);

        spinnerDivision= findViewById(R.id.spinnerDivision);

        spinnerPrinterType = findViewById(R.id.spinnerPrinterType);

        textViewStatusValue = findViewById(R.id.textViewStatusValue);

        progressBar = findViewById(R.id.progressBar);

        alertOverlay = findViewById(R.id.alertOverlay);

        acceptDialog = findViewById(R.id.acceptDialog);

        acceptButton = findViewById(R.id.acceptButton);

        refuseButton = findViewById(R.id.refuseButton);

        acceptMessage = findViewById(R.id.acceptMessage);

        acceptOrderProgressBar = findViewById(R.id.acceptOrderProgressBar);

        linearLayoutPOSRole = findViewById(R.id.linearLayoutPOSRole);

        spinnerPOSRole = findViewById(R.id.spinnerPOSRole);

        buttonPOSRole = findViewById(R.id.buttonPOSRole);

        // All buttons share this activity as their listener, and onClick tells them apart by
        // comparing the view objects.
        buttonPOSRole.setOnClickListener(this);

        buttonLogin.setOnClickListener(this);

        buttonEnterprise.setOnClickListener(this);

        buttonPOS.setOnClickListener(this);

        buttonDivision.setOnClickListener(this);

        buttonStart.setOnClickListener(this);

        buttonStop.setOnClickListener(this);

        buttonHistory.setOnClickListener(this);

        buttonReset.setOnClickListener(this);

        buttonPrinter.setOnClickListener(this);

        buttonPrinterConfigurations.setOnClickListener(this);

        buttonPause.setOnClickListener(this);

        buttonPlay.setOnClickListener(this);

        buttonPOSView.setOnClickListener(this);

        acceptButton.setOnClickListener(this);

        refuseButton.setOnClickListener(this);

        // Outside POS builds this is the last setup step. When the user finishes the flag view,
        // the flag list is saved, the service is started and the status screen takes over.
        flagConfigurationView.setFlagConfigurationDone(new FlagConfigurationView.FlagConfigurationDone() {
            @Override
            public void onConfigurationDone(OrderHandlingType orderHandlingType, List<FlagConfiguration> flagConfigurations) {
                Log.d("MainActivity", "onConfigurationDone called, orderHandlingType: " + orderHandlingType + ", flagConfigurations: " + flagConfigurations.size());
                if (backgroundService != null) {
                    Log.d("MainActivity", "Calling setOrderHandlingConfiguration");
                    // The orderHandlingType handed to this callback is not passed on: only the
                    // flag list reaches the service, with null for the first two parameters.
                    backgroundService.setOrderHandlingConfiguration(null, null, flagConfigurations);
                    Log.d("MainActivity", "Calling startService");
                    backgroundService.startService();
                } else {
                    Log.w("MainActivity", "backgroundService is null in onConfigurationDone");
                }
                Log.d("MainActivity", "Calling updateStatus from onConfigurationDone");
                setWaiting(false);
                updateStatus(null);
                isFlagConfigurationShown = false; // Reset the flag after configuration is done
                Log.d("MainActivity", "onConfigurationDone completed, isWaiting: " + isWaiting());
            }
        });

        // Drawn before the service is bound. updateStatus then reads DISCONNECTED, which equals
        // the initial currentAppStatus, so nothing is redrawn and only the waiting overlay appears
        // until the service connects.
        updateStatus(null);

        // Pulses the alpha of the alert overlay's background between 150 and 230 out of 255. Each
        // direction takes 750 ms, and it runs until setAlert(false) cancels it.
        opacityAnimator = ValueAnimator.ofInt(150, 230);
        opacityAnimator.setDuration(750);
        opacityAnimator.setRepeatCount(ValueAnimator.INFINITE);
        opacityAnimator.setRepeatMode(ValueAnimator.REVERSE);
        opacityAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int oAlpha = (Integer) animator.getAnimatedValue();
                alertOverlay.getBackground().setAlpha(oAlpha);
            }
        });

        // A tap anywhere on the overlay hides it and asks the service to stop the alert. With no
        // service object, the tap only hides it.
        alertOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlert(false);
                if (backgroundService != null) {
                    backgroundService.stopAlert();
                }
            }
        });

        // Only POS builds get cancel-on-touch. The timer it cancels is started in setConnected.
        if (getString(R.string.is_pos).equals("true")) {
            constraintLayoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (posTimer != null) {
                        posTimer.cancel();
                        posTimer = null;
                        Toast.makeText(MainActivity.this, "Opening Order Screen Cancelled", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Asks the permissions strictly one after another. Each queued step asks for one permission
     * and, from its result callback, polls the next step. A refused notification permission ends
     * the chain there, so neither the later requests nor onAllPermissionsGranted run. A refusal of
     * location, background location or Bluetooth shows a toast and the chain goes on.
     */
    protected void askPermissions() {
        Queue<Runnable> permissionQueue = new LinkedList<>();

        // 1. POST_NOTIFICATIONS (Android 13+)
        permissionQueue.add(() -> requestPostNotificationPermission(granted -> {
            if (granted) {
                proceedToNextPermission(permissionQueue);
            } else {
                showPermissionDeniedMessage();
            }
        }));

        // 2. LOCATION
        permissionQueue.add(() -> requestLocationPermission(result -> {
            if (result) {
                proceedToNextPermission(permissionQueue);
            } else {
                showPermissionDeniedMessage();
                proceedToNextPermission(permissionQueue);
            }
        }));

        // 3. BACKGROUND LOCATION (opcional, só para courier em Android 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getString(R.string.is_courier).equals("true")) {
            permissionQueue.add(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requestBackgroundLocationPermission(result -> {
                        if (result) {
                            proceedToNextPermission(permissionQueue);
                        } else {
                            showPermissionDeniedMessage();
                            proceedToNextPermission(permissionQueue);
                        }
                    });
                } else {
                    proceedToNextPermission(permissionQueue);
                }
            });
        }

        // 4. BLUETOOTH (Android 12+)
        permissionQueue.add(() -> requestBluetoothPermission(result -> {
            if (result) {
                proceedToNextPermission(permissionQueue);
            } else {
                showPermissionDeniedMessage();
                proceedToNextPermission(permissionQueue);
            }
        }));

        // Starts the chain. The later steps run from dialog and permission callbacks, so this call
        // may return before they finish.
        proceedToNextPermission(permissionQueue);
    }

    /**
     * An empty queue means every step has been used up. That is the point where the service gets
     * started.
     */
    private void proceedToNextPermission(Queue<Runnable> queue) {
        Runnable next = queue.poll();
        if (next != null) {
            next.run();
        } else {
            onAllPermissionsGranted();
        }
    }

    private void showPermissionDeniedMessage() {
        Toast.makeText(this, "Necessary permissions not granted.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reached once the queue is empty, even when location, background location or Bluetooth was
     * refused. startForegroundService lets the service keep running after the activity unbinds. It
     * is bound here too, unless a connection is already set up.
     */
    private void onAllPermissionsGranted() {

        Intent intent = new Intent(this, AMPrintService.class);

        startForegroundService(intent);

        if (!backgroundServiceBound) {
            bindService(intent, backgroundServiceConnection, Context.BIND_AUTO_CREATE);
        }

        MainActivity.this.runOnUiThread(() -> {

            // Clears the waiting overlay. If the service still isn't bound, updateStatus sets it
            // again straight away.
            setWaiting(false);

            updateStatus(null);
        });
    }

    /**
     * Reads the app status and the order-action error from the service on the calling thread, then
     * draws on the UI thread. The status screen is redrawn only when the status differs from
     * currentAppStatus or connErrorMessage is non-empty. The error dialog, waiting overlay,
     * unhandled-order prompt and accept dialog are brought up to date on every call. Example: a
     * second CONNECTED report with a null message skips the redraw, but onPausedChanged passes " "
     * to force one.
     */
    private void updateStatus(String connErrorMessage) {
        Log.d("MainActivity", "updateStatus called, statusExtra: " + connErrorMessage);
        final AppStatus appStatus;
        final AlertType orderActionError;
        // While unbound, the method behaves as if the service were disconnected with no
        // order-action error.
        if (backgroundServiceBound) {
            appStatus = backgroundService.getAppStatus();
            orderActionError = backgroundService.getOrderActionErrorType();
            Log.d("MainActivity", "Service bound, appStatus: " + appStatus + ", orderActionError: " + orderActionError);
        } else {
            appStatus = AppStatus.DISCONNECTED;
            orderActionError = AlertType.NONE;
            Log.w("MainActivity", "Service not bound, defaulting to DISCONNECTED");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String setupUserLogin = "";
                Log.d("MainActivity", "Running UI update, appStatus: " + appStatus);
                // The login line reads "enterprise / user / pos / ". It stays empty until the
                // service has an enterprise name, and that name is also kept for the
                // accept-request message.
                if (backgroundServiceBound && backgroundService != null && !backgroundService.getEnterpriseName().isEmpty()) {
                    setupUserLogin = backgroundService.getEnterpriseName() + " / " + backgroundService.getUsername() + " / " + backgroundService.getPos() + " / ";
                    enterpriseName = backgroundService.getEnterpriseName();
                }
                Log.d("MainActivity", "Enterprise name: " + setupUserLogin);
                if (!currentAppStatus.equals(appStatus) || (connErrorMessage != null && !connErrorMessage.isEmpty())) {
                    currentAppStatus = appStatus;
                    switch (appStatus) {
                        // UNCONFIGURED restarts setup at the login form.
                        case UNCONFIGURED:
                            setWaiting(false);
                            setSetupLogin("");
                            break;
                        case DISCONNECTED:
                            setWaiting(false);
                            setDisconnected("", setupUserLogin + getString(R.string.status_disconnected));
                            break;
                        case CONNECTED:
                            // For CONNECTED the status line depends on the pause state, so it is
                            // drawn only when the service answers ordersPausedUntil. Until then
                            // the previous screen stays. currentAppStatus is already CONNECTED at
                            // this point, so a later CONNECTED report with no message will not ask
                            // again.
                            if (backgroundServiceBound && backgroundService != null) {
                                backgroundService.setActivity(MainActivity.this);
                                String finalSetupUserLogin = setupUserLogin;
                                // getPausedUntil() of the command is 0 when orders aren't paused.
                                // Otherwise it is the end of the pause, which feeds the "paused
                                // until" text and the choice between the pause and play buttons.
                                PauseStatusCommand command = new PauseStatusCommand() {
                                    @Override
                                    public void onSuccess() {
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                PrinterType printerType = backgroundService.getPrinterType();
                                                String printer = null;
                                                if (printerType != null) {
                                                    printer = printerType.name();
                                                }
                                                setWaiting(false);
                                                setConnected("", finalSetupUserLogin + " " + printer + " " + (getPausedUntil() == 0 ? getString(R.string.status_connected) : String.format(getString(R.string.status_paused), timeFormat.format(getPausedUntil()))), getPausedUntil());
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(String errorMessage, int errorCode) {
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setWaiting(false);
                                                // On error the line is drawn without the printer
                                                // name, but the pause handling is the same.
                                                setConnected("", finalSetupUserLogin + (getPausedUntil() == 0 ? getString(R.string.status_connected) : String.format(getString(R.string.status_paused), timeFormat.format(getPausedUntil()))), getPausedUntil());
                                            }
                                        });
                                    }
                                };
                                backgroundService.ordersPausedUntil(command);
                            }
                            break;
                        // CONNECTING only shows the overlay over the last screen drawn. Since
                        // clicks are ignored while the overlay shows, input is blocked until the
                        // next status.
                        case CONNECTING:
                            setWaiting(true);
                            break;
                        // RETRY_CONNECTION reuses the connected screen with a non-empty error
                        // text, which shows the warning icon. The pause end of 0 shows the pause
                        // button rather than play, outside POS and courier builds.
                        case RETRY_CONNECTION:
                            setWaiting(false);
                            setConnected(getString(R.string.main_status_retry_error), setupUserLogin + String.format(getString(R.string.status_retry_connection), (connErrorMessage == null ? "" : connErrorMessage)), 0);
                            break;
                        default:
                            // O caso DISCONNECTED é tratado acima
                            break;
                    }
                }
                // Any error type other than NONE rebuilds the retry/skip dialog on each call, and
                // NONE closes it. So the dialog follows the service's current error, not the event
                // that caused the call.
                switch (orderActionError) {
                    case NONE:
                        closePrintErrorDialog();
                        break;
                    default:
                        createOrderActionErrorDialog(orderActionError);
                        break;
                }
                // The overlay makes onClick ignore every button while no service is bound.
                if (!backgroundServiceBound) {
                    setWaiting(true);
                }
                if (backgroundServiceBound) {
                    // Each call also asks the service to prompt any order still unhandled, and
                    // shows or hides the accept dialog to match its pending accept requests.
                    // Hiding goes through onOrderAcceptCancel, which also calls
                    // refuseOrderAcceptRequest on the service.
                    backgroundService.promptUnhandledOrder();
                    if (backgroundService.hasOrderAcceptRequests()) {
                        onOrderAcceptRequest();
                    } else {
                        onOrderAcceptCancel();
                    }
                }
            }
        });
    }

    /**
     * The dialog is dismissed but the reference is kept. Dismissing a dialog that is already
     * closed has no effect, so repeat calls are harmless.
     */
    private void closePrintErrorDialog() {
        if (printErrorAlertDialog != null) {
            printErrorAlertDialog.dismiss();
        }
    }

    /**
     * The dialog can't be cancelled with back or an outside tap, so the user has to choose retry
     * or skip. The retry handler dismisses the dialog itself, while a negative button closes the
     * dialog by default.
     */
    private void createOrderActionErrorDialog(AlertType errorAlertType) {
        closePrintErrorDialog();
        printErrorAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage(errorAlertType.getMessage(this))
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.print_retry_action), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (backgroundServiceBound) {
                            backgroundService.retryPrint();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.print_skip_action), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (backgroundServiceBound) {
                            backgroundService.skipPrint();
                        }
                    }
                })
                .show();
    }

    /**
     * Null or an empty string hides the error line. Any other text, even a single space, is shown.
     */
    private void setErrorMessage(String connErrorMessage) {
        if (connErrorMessage == null || connErrorMessage.isEmpty()) {
            textViewError.setVisibility(View.GONE);
        }
        else {
            textViewError.setText(connErrorMessage);
            textViewError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The visibility of the progress overlay is the only waiting state. isWaiting reads it back,
     * and onClick uses it to drop clicks.
     */
    private void setWaiting(boolean isWaiting) {
        Log.d("MainActivity", "setWaiting called, isWaiting: " + isWaiting);
        progressBar.setVisibility(isWaiting?View.VISIBLE:View.GONE);
    }

    private boolean isWaiting() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows only the login form and its button. The password field is cleared on every call, so
     * after a failed login the password has to be typed again.
     */
    private void setSetupLogin(String connErrorMessage) {

        setErrorMessage(connErrorMessage);

        editTextPassword.setText("");

        textViewSetup.setVisibility(View.VISIBLE);

        linearLayoutLogin.setVisibility(View.VISIBLE);

        linearLayoutEnterprise.setVisibility(View.GONE);

        linearLayoutPOS.setVisibility(View.GONE);

        linearLayoutStatus.setVisibility(View.GONE);

        linearLayoutPrinter.setVisibility(View.GONE);

        linearLayoutPrinterConfigurations.setVisibility(View.GONE);

        buttonLogin.setVisibility(View.VISIBLE);

        buttonEnterprise.setVisibility(View.GONE);

        buttonPOS.setVisibility(View.GONE);

        buttonPrinter.setVisibility(View.GONE);

        buttonPrinterConfigurations.setVisibility(View.GONE);

        buttonStart.setVisibility(View.GONE);

        buttonStop.setVisibility(View.GONE);

        buttonHistory.setVisibility(View.GONE);

        buttonReset.setVisibility(View.GONE);

        flagConfigurationView.setVisibility(View.GONE);

        buttonPause.setVisibility(View.GONE);

        buttonPlay.setVisibility(View.GONE);

        buttonPOSView.setVisibility(View.GONE);

        linearLayoutDivision.setVisibility(View.GONE);

        buttonDivision.setVisibility(View.GONE);

        buttonPOSRole.setVisibility(View.GONE);
    }

    /**
     * Shows the enterprise choice built from an id-to-name map. With no enterprises and no error,
     * the user is told and the configuration is reset without a confirmation code. With exactly
     * one enterprise and no error, the step is taken at once. connErrorMessage must not be null,
     * because isEmpty() is called on it.
     */
    private void setSetupEnterprise(String connErrorMessage, HashMap<String, String> returnUserEnterprises) {

        setErrorMessage(connErrorMessage);

        if (returnUserEnterprises.isEmpty() && connErrorMessage.isEmpty()) {

            new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(R.string.main_no_enterprise_error)
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            doReset(true);

            return;
        }

        this.returnUserEnterprises = returnUserEnterprises;
        this.enterpriseIds = new ArrayList<String>();
        this.enterpriseNames = new ArrayList<String>();

        // Sort enterprise names from a to z and fill appropriate enterprise id
        List<Map.Entry<String, String>> list = new ArrayList<>(returnUserEnterprises.entrySet());
        // Sorting the entries by name and then splitting them keeps each id at its name's index.
        // Example: {a1: "Zeta", b2: "Alpha"} gives names [Alpha, Zeta] and ids [b2, a1].
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
                return (lhs.getValue()).compareTo(rhs.getValue());
            }
        });

        for(Map.Entry<String, String> element : list) {
            enterpriseIds.add(element.getKey());
            enterpriseNames.add(element.getValue());
        }
        if (enterpriseIds.size() == 1 && connErrorMessage.isEmpty()) {
            // Only one enterprise, do setup right away; after an error the user tries again
            doSetupEnterprise();
            return;
        }
        // The spinner shows names. doSetupEnterprise reads the same position from enterpriseIds.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.layout_string_spinner, enterpriseNames);
        spinnerEnterprise.setAdapter(spinnerArrayAdapter);

        textViewSetup.setVisibility(View.VISIBLE);

        linearLayoutLogin.setVisibility(View.GONE);

        linearLayoutEnterprise.setVisibility(View.VISIBLE);

        linearLayoutPOS.setVisibility(View.GONE);

        linearLayoutStatus.setVisibility(View.GONE);

        linearLayoutPrinter.setVisibility(View.GONE);

        linearLayoutPrinterConfigurations.setVisibility(View.GONE);

        buttonLogin.setVisibility(View.GONE);

        buttonEnterprise.setVisibility(View.VISIBLE);

        buttonPOS.setVisibility(View.GONE);

        buttonPrinter.setVisibility(View.GONE);

        buttonPrinterConfigurations.setVisibility(View.GONE);

        buttonStart.setVisibility(View.GONE);

        buttonStop.setVisibility(View.GONE);

        buttonHistory.setVisibility(View.GONE);

        buttonReset.setVisibility(View.VISIBLE);

        flagConfigurationView.setVisibility(View.GONE);

        buttonPause.setVisibility(View.GONE);

        buttonPlay.setVisibility(View.GONE);

        buttonPOSView.setVisibility(View.GONE);

        linearLayoutDivision.setVisibility(View.GONE);

        buttonDivision.setVisibility(View.GONE);

        buttonPOSRole.setVisibility(View.GONE);
    }

    /**
     * Shows the POS choice, following the enterprise step's pattern. An empty list with no error
     * resets without confirmation, one id with no error continues at once, and otherwise the
     * spinner is shown. The caller's list is sorted in place and kept as returnPosIds.
     */
    private void setSetupPOS(String connErrorMessage, List<String> returnPosIds) {

        setErrorMessage(connErrorMessage);

        if (returnPosIds.isEmpty() && connErrorMessage.isEmpty()) {

            new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(R.string.main_no_pos_error)
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            doReset(true);

            return;
        }

        // Sorting is by natural string order, not by number: ["9", "10"] becomes ["10", "9"].
        Collections.sort(returnPosIds);

        this.returnPosIds = returnPosIds;

        if (returnPosIds.size()==1 && connErrorMessage.isEmpty()) { // Only one POS, do setup right away; after an error the user tries again
            doSetupPOS();
            return;
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.layout_string_spinner, returnPosIds);
        spinnerPOS.setAdapter(spinnerArrayAdapter);

        textViewSetup.setVisibility(View.VISIBLE);

        linearLayoutLogin.setVisibility(View.GONE);

        linearLayoutEnterprise.setVisibility(View.GONE);

        linearLayoutPOS.setVisibility(View.VISIBLE);

        linearLayoutStatus.setVisibility(View.GONE);

        linearLayoutPrinter.setVisibility(View.GONE);

        linearLayoutPrinterConfigurations.setVisibility(View.GONE);

        buttonLogin.setVisibility(View.GONE);

        buttonEnterprise.setVisibility(View.GONE);

        buttonPOS.setVisibility(View.VISIBLE);

        buttonPrinter.setVisibility(View.GONE);

        buttonPrinterConfigurations.setVisibility(View.GONE);

        buttonStart.setVisibility(View.GONE);

        buttonStop.setVisibility(View.GONE);

        buttonHistory.setVisibility(View.GONE);

        buttonReset.setVisibility(View.VISIBLE);

        flagConfigurationView.setVisibility(View.GONE);

        buttonPause.setVisibility(View.GONE);

        buttonPlay.setVisibility(View.GONE);

        buttonPOSView.setVisibility(View.GONE);

        linearLayoutDivision.setVisibility(View.GONE);

        buttonDivision.setVisibility(View.GONE);

        buttonPOSRole.setVisibility(View.GONE);

    }
    /**
     * Shows the division choice, in the same pattern. An empty map with no error resets without
     * confirmation, and the rest is sorted by name into parallel id and name lists for the
     * spinner.
     */
    private void setSetupDivision(String connErrorMessage, HashMap<String, String> returnDivisions) {

        setErrorMessage(connErrorMessage);

        if (returnDivisions.isEmpty() && connErrorMessage.isEmpty()) {

            new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(R.string.main_no_division_error)
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            doReset(true);

            return;
        }

        this.returnDivisions = returnDivisions;
        this.returnDivisionIds = new ArrayList<String>();
        this.returnDivisionNames = new ArrayList<String>();

        // Sort division names from a to z and fill appropriate division id
        List<Map.Entry<String, String>> list = new ArrayList<>(returnDivisions.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
                return (lhs.getValue()).compareTo(rhs.getValue());
            }
        });

        for(Map.Entry<String, String> element : list) {
            returnDivisionIds.add(element.getKey());
            returnDivisionNames.add(element.getValue());
        }
        // Unlike the enterprise and POS steps, a single division continues at once whatever
        // connErrorMessage holds.
        if (returnDivisionIds.size() == 1) {
            // Only one division, do setup right away
            doSetupDivision();
            return;
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.layout_string_spinner, returnDivisionNames);
        spinnerDivision.setAdapter(spinnerArrayAdapter);

        textViewSetup.setVisibility(View.VISIBLE);

        linearLayoutLogin.setVisibility(View.GONE);

        linearLayoutEnterprise.setVisibility(View.GONE);

        linearLayoutPOS.setVisibility(View.GONE);

        linearLayoutStatus.setVisibility(View.GONE);

        linearLayoutPrinter.setVisibility(View.GONE);

        linearLayoutPrinterConfigurations.setVisibility(View.GONE);

        buttonLogin.setVisibility(View.GONE);

        buttonEnterprise.setVisibility(View.GONE);

        buttonPOS.setVisibility(View.GONE);

        buttonPrinter.setVisibility(View.GONE);

        buttonPrinterConfigurations.setVisibility(View.GONE);

        buttonStart.setVisibility(View.GONE);

        buttonStop.setVisibility(View.GONE);

        buttonHistory.setVisibility(View.GONE);

        buttonReset.setVisibility(View.VISIBLE);

        flagConfigurationView.setVisibility(View.GONE);

        buttonPause.setVisibility(View.GONE);

        buttonPlay.setVisibility(View.GONE);

        buttonPOSView.setVisibility(View.GONE);

        linearLayoutDivision.setVisibility(View.VISIBLE);

        buttonDivision.setVisibility(View.VISIBLE);

        buttonPOSRole.setVisibility(View.GONE);
    }

    /**
     * Shows the POS role choice from the pos_roles string array. doSetupPOSRole maps the chosen
     * text to a page when the role button is pressed.
     */
    private void setSetupPOSRole(String connErrorMessage) {

        setErrorMessage(connErrorMessage);

        String[] posRoles = getResources().getStringArray(R.array.pos_roles);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.layout_string_spinner, posRoles);

        spinnerPOSRole.setAdapter(spinnerArrayAdapter);

        textViewSetup.setVisibility(View.VISIBLE);

        linearLayoutLogin.setVisibility(View.GONE);

        linearLayoutEnterprise.setVisibility(View.GONE);

        linearLayoutPOS.setVisibility(View.GONE);

        linearLayoutDivision.setVisibility(View.GONE);

        linearLayoutPOSRole.setVisibility(View.VISIBLE);

        linearLayoutPrinter.setVisibility(View.GONE);

        linearLayoutPrinterConfigurations.setVisibility(View.GONE);

        linearLayoutStatus.setVisibility(View.GONE);

        buttonLogin.setVisibility(View.GONE);

        buttonEnterprise.setVisibility(View.GONE);

        buttonPOS.setVisibility(View.GONE);

        buttonDivision.setVisibility(View.GONE);

        buttonPOSRole.setVisibility(View.VISIBLE);

        buttonPrinter.setVisibility(View.GONE);

        buttonPrinterConfigurations.setVisibility(View.GONE);

        buttonStart.setVisibility(View.GONE);

        buttonStop.setVisibility(View.GONE);

        buttonHistory.setVisibility(View.GONE);

        buttonReset.setVisibility(View.VISIBLE);

        flagConfigurationView.setVisibility(View.GONE);

        buttonPause.setVisibility(View.GONE);

        buttonPlay.setVisibility(View.GONE);

        buttonPOSView.setVisibility(View.GONE);
    }

    /**
     * Lists the printer types the service allows, by display name, in the same order as
     * availablePrinters. Courier builds skip the choice and continue at once with the spinner's
     * current item, as long as at least one type exists.
     */
    private void setSetupPrinter(List<PrinterType> printerTypes) {

        availablePrinters = printerTypes;

        List<String> printerDisplayNames = new ArrayList<>();

        for (PrinterType printer : printerTypes) {
            printerDisplayNames.add(printer.getDisplayName(MainActivity.this));
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.layout_string_spinner, printerDisplayNames);
        spinnerPrinterType.setAdapter(spinnerArrayAdapter);

        setErrorMessage("");

        textViewSetup.setVisibility(View.VISIBLE);

        linearLayoutLogin.setVisibility(View.GONE);

        linearLayoutEnterprise.setVisibility(View.GONE);

        linearLayoutPOS.setVisibility(View.GONE);

        linearLayoutStatus.setVisibility(View.GONE);

        linearLayoutPrinter.setVisibility(View.VISIBLE);

        linearLayoutPrinterConfigurations.setVisibility(View.GONE);

        buttonLogin.setVisibility(View.GONE);

        buttonEnterprise.setVisibility(View.GONE);

        buttonPOS.setVisibility(View.GONE);

        // with no printer type there is nothing to continue with
        buttonPrinter.setVisibility(printerTypes.isEmpty() ? View.GONE : View.VISIBLE);

        buttonPrinterConfigurations.setVisibility(View.GONE);

        buttonStart.setVisibility(View.GONE);

        buttonStop.setVisibility(View.GONE);

        buttonHistory.setVisibility(View.GONE);

        buttonReset.setVisibility(View.VISIBLE);

        flagConfigurationView.setVisibility(View.GONE);

        buttonPause.setVisibility(View.GONE);

        buttonPlay.setVisibility(View.GONE);

        buttonPOSView.setVisibility(View.GONE);

        linearLayoutDivision.setVisibility(View.GONE);

        buttonDivision.setVisibility(View.GONE);

        if(getString(R.string.is_courier).equals("true") && !printerTypes.isEmpty()) {

            doSetupPrinter();

        }
    }

    /**
     * Shows the settings form for a printer type, keeping the type in selectedPrinter for the
     * submit path. An error message from a failed validation is shown above a freshly built form.
     */
    private void setSetupPrinterConfigurations(PrinterType printerType, String connErrorMessage) {

        selectedPrinter = printerType;

        setErrorMessage(connErrorMessage);

        fillPrinterConfigurationForm(printerType);

        textViewSetup.setVisibility(View.VISIBLE);

        linearLayoutLogin.setVisibility(View.GONE);

        linearLayoutEnterprise.setVisibility(View.GONE);

        linearLayoutPOS.setVisibility(View.GONE);

        linearLayoutStatus.setVisibility(View.GONE);

        linearLayoutPrinter.setVisibility(View.GONE);

        linearLayoutPrinterConfigurations.setVisibility(View.VISIBLE);

        buttonLogin.setVisibility(View.GONE);

        buttonEnterprise.setVisibility(View.GONE);

        buttonPOS.setVisibility(View.GONE);

        buttonPrinter.setVisibility(View.GONE);

        buttonPrinterConfigurations.setVisibility(View.VISIBLE);

        buttonStart.setVisibility(View.GONE);

        buttonStop.setVisibility(View.GONE);

        buttonHistory.setVisibility(View.GONE);

        buttonReset.setVisibility(View.VISIBLE);

        flagConfigurationView.setVisibility(View.GONE);

        buttonPause.setVisibility(View.GONE);

        buttonPlay.setVisibility(View.GONE);

        buttonPOSView.setVisibility(View.GONE);

        linearLayoutDivision.setVisibility(View.GONE);

        buttonDivision.setVisibility(View.GONE);
    }

    /**
     * Draws the running-status screen. With no error and a pause end of 0 the OK icon shows; any
     * error text shows the warning icon; with no error and a pause end set, the paused icon shows.
     * Pause and play follow the pause end, except in POS and courier builds, which hide both.
     * connErrorMessage must not be null, because isEmpty() is called on it.
     */
    private void setConnected(String connErrorMessage, String setupUserLogin, long dateTimePausedUntil) {

        setErrorMessage(connErrorMessage);

        textViewStatusValue.setText(setupUserLogin);

        textViewSetup.setVisibility(View.GONE);

        linearLayoutLogin.setVisibility(View.GONE);

        linearLayoutEnterprise.setVisibility(View.GONE);

        linearLayoutPOS.setVisibility(View.GONE);

        linearLayoutPOSRole.setVisibility(View.GONE);

        linearLayoutPrinter.setVisibility(View.GONE);

        linearLayoutPrinterConfigurations.setVisibility(View.GONE);

        linearLayoutStatus.setVisibility(View.VISIBLE);

        buttonLogin.setVisibility(View.GONE);

        buttonEnterprise.setVisibility(View.GONE);

        buttonPOS.setVisibility(View.GONE);

        buttonPrinter.setVisibility(View.GONE);

        buttonPrinterConfigurations.setVisibility(View.GONE);

        buttonStart.setVisibility(View.GONE);

        buttonStop.setVisibility(View.VISIBLE);

        buttonHistory.setVisibility(View.VISIBLE);

        buttonReset.setVisibility(View.VISIBLE);

        flagConfigurationView.setVisibility(View.GONE);

        linearLayoutDivision.setVisibility(View.GONE);

        buttonDivision.setVisibility(View.GONE);

        buttonPOSRole.setVisibility(View.GONE);

        textViewStatusValue.setVisibility(View.VISIBLE);

        if (getString(R.string.is_pos).equals("true") || getString(R.string.is_courier).equals("true")) {
            buttonPause.setVisibility(View.GONE);
            buttonPlay.setVisibility(View.GONE);
        } else {
            buttonPause.setVisibility(dateTimePausedUntil == 0 ? View.VISIBLE : View.GONE);
            buttonPlay.setVisibility(dateTimePausedUntil == 0 ? View.GONE : View.VISIBLE);
        }

        imageViewConnOk.setVisibility(connErrorMessage.isEmpty() && dateTimePausedUntil == 0 ? View.VISIBLE : View.GONE);
        imageViewConnWarning.setVisibility(connErrorMessage.isEmpty() ? View.GONE : View.VISIBLE);
        imageViewConnNotOk.setVisibility(View.GONE);
        imageViewConnPaused.setVisibility(connErrorMessage.isEmpty() && dateTimePausedUntil != 0 ? View.VISIBLE : View.GONE);
        
        if (getString(R.string.is_pos).equals("true")) {
            buttonPOSView.setVisibility(View.VISIBLE);
            // The POS screen opens by itself only while the activity is resumed and the OK icon is
            // shown. So a paused, warned or background screen does not start the timer.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                    && imageViewConnOk.getVisibility() == View.VISIBLE) {
                // POS_TIMER / 1000.0F = 15.0, which intValue turns into 15 for the message.
                Toast.makeText(MainActivity.this, String.format("Opening Order Screen in %s seconds. Touch screen to cancel.",
                        "" + new Float(POS_TIMER / 1000.0F).intValue()), Toast.LENGTH_LONG).show();
                // a redraw replaces the pending timer instead of adding one
                if (posTimer != null) {
                    posTimer.cancel();
                }
                posTimer = new Timer();
                // A TimerTask runs on the Timer's own thread, so doEnterPOSView is called from
                // that thread and not from the UI thread.
                posTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        doEnterPOSView();
                    }
                }, POS_TIMER);
            }
        } else {
            buttonPOSView.setVisibility(View.GONE);
        }
    }

    /**
     * Status screen for a stopped service: only the start and reset buttons are offered, with the
     * not-OK icon. Pause, play and the POS button are hidden whatever the build.
     */
    private void setDisconnected(String connErrorMessage, String setupUserLogin) {

        setErrorMessage(connErrorMessage);

        textViewStatusValue.setText(setupUserLogin);

        textViewSetup.setVisibility(View.GONE);

        linearLayoutLogin.setVisibility(View.GONE);

        linearLayoutEnterprise.setVisibility(View.GONE);

        linearLayoutPOS.setVisibility(View.GONE);

        linearLayoutPrinter.setVisibility(View.GONE);

        linearLayoutPrinterConfigurations.setVisibility(View.GONE);

        linearLayoutStatus.setVisibility(View.VISIBLE);

        buttonLogin.setVisibility(View.GONE);

        buttonEnterprise.setVisibility(View.GONE);

        buttonPOS.setVisibility(View.GONE);

        buttonPrinter.setVisibility(View.GONE);

        buttonPrinterConfigurations.setVisibility(View.GONE);

        buttonStart.setVisibility(View.VISIBLE);

        buttonStop.setVisibility(View.GONE);

        buttonHistory.setVisibility(View.GONE);

        buttonReset.setVisibility(View.VISIBLE);

        flagConfigurationView.setVisibility(View.GONE);

        buttonPause.setVisibility(View.GONE);

        buttonPlay.setVisibility(View.GONE);

        buttonPOSView.setVisibility(View.GONE);

        linearLayoutDivision.setVisibility(View.GONE);

        buttonDivision.setVisibility(View.GONE);

        imageViewConnOk.setVisibility(View.GONE);
        imageViewConnWarning.setVisibility(View.GONE);
        imageViewConnNotOk.setVisibility(View.VISIBLE);
        imageViewConnPaused.setVisibility(View.GONE);

        buttonPOSRole.setVisibility(View.GONE);
    }

    /**
     * A reset from the button always goes through the confirmation code.
     */
    private void doReset() {
        doReset(false);
    }

    /**
     * doDirectReset skips the confirmation; the setup steps use it when they find nothing to
     * choose. currentAppStatus is set to DISCONNECTED first, so any other status the service
     * reports next redraws the screen. While unbound, neither form of reset reaches the service.
     */
    private void doReset(boolean doDirectReset) {

        currentAppStatus = AppStatus.DISCONNECTED;

        if (doDirectReset) {
            if (backgroundServiceBound) {
                backgroundService.resetConfiguration();
            }
        }
        else {
            // A random four-digit code: floor(random * 10000) falls in 0–9999 and %04d pads it, so
            // 42 becomes "0042". Only an exact match typed into the numeric field resets. A wrong
            // code just closes the dialog.
            final String confirm = String.format("%04d", (int)Math.floor(Math.random()*10000));
            EditText et = new EditText(this);
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            et.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(String.format(getString(R.string.main_reset_confirmation), confirm))
                    .setView(et)
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (et.getText().toString().equals(confirm)) {
                                if (backgroundServiceBound)
                                    backgroundService.resetConfiguration();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }

    /**
     * Opens POSActivity with the enterprise id, division id, session id and POS role page taken
     * from the service. A missing role is stored as an empty string first. Nothing happens while
     * unbound.
     */
    private void doEnterPOSView() {
        if (backgroundServiceBound && backgroundService != null) {
            String posRole = backgroundService.getPosRole();
            if (posRole == null) {
                posRole = "";
                backgroundService.setPosRole(posRole);
            }
            Intent intent = new Intent(this, POSActivity.class);
            intent.putExtra("enterpriseId", backgroundService.getEnterpriseId());
            intent.putExtra("divisionId", backgroundService.getDivisionId());
            intent.putExtra("JSESSIONID",backgroundService.getSessionId());
            intent.putExtra("resource", posRole);
            startActivity(intent);
        }
    }

    /**
     * The service fills returnUserEnterprises before it calls onSuccess. Both outcomes are posted
     * to the UI thread: success goes on to the enterprise choice, and failure goes back to the
     * login form with the message. While unbound the click does nothing and no overlay is shown.
     */
    private void doSetupLogin() {

        final String username = editTextUsername.getText().toString();

        final String password = editTextPassword.getText().toString();

        final HashMap<String, String> returnUserEnterprises = new HashMap<String, String>();

        if (backgroundServiceBound) {
            setWaiting(true);
            backgroundService.startAMAPISetup(username, password, returnUserEnterprises, new ActionCompleteCommand() {

                @Override
                public void onSuccess() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setWaiting(false);
                            setSetupEnterprise("", returnUserEnterprises);
                        }
                    });
                }

                @Override
                public void onError(String errMessage, int errCode) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setWaiting(false);
                            setSetupLogin(errMessage);
                        }
                    });
                }
            });
        }
    }

    private void doSetupEnterprise() {

        // With exactly one enterprise the spinner was never filled, so index 0 is used instead of
        // the spinner position. The same rule picks the name.
        final String enterpriseId = enterpriseIds.size() == 1 ? enterpriseIds.get(0) : enterpriseIds.get(spinnerEnterprise.getSelectedItemPosition());

        final String enterpriseName = enterpriseNames.size() == 1 ? enterpriseNames.get(0) : enterpriseNames.get(spinnerEnterprise.getSelectedItemPosition());

        final List<String> returnPosIds = new ArrayList<String>();

        if (backgroundServiceBound) {
            setWaiting(true);
            backgroundService.setupAMAPIEnterprise(enterpriseId, enterpriseName, returnPosIds, new ActionCompleteCommand() {

                @Override
                public void onSuccess() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setWaiting(false);
                            setSetupPOS("", returnPosIds);
                        }
                    });
                }

                @Override
                public void onError(String errMessage, int errCode) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setWaiting(false);
                            // A failure redraws the enterprise screen from the stored map. The
                            // error message is not empty then, so a single enterprise shows its
                            // spinner instead of being chosen again automatically.
                            setSetupEnterprise(errMessage, returnUserEnterprises);
                        }
                    });
                }
            });
        }
    }
    /**
     * POS builds ask the service asynchronously for the divisions of the chosen POS and go on to
     * the division step. Other builds get the printer types back from the other setupAMAPIPosId
     * overload and go straight to the printer step.
     */
    private void doSetupPOS() {
        final String posId;

        if (returnPosIds.size()==1) {
            posId = returnPosIds.get(0);
        }
        else {
            posId = returnPosIds.get(spinnerPOS.getSelectedItemPosition());
        }
        if (backgroundServiceBound) {
            if (getString(R.string.is_pos).equals("true")) {
                setWaiting(true);
                final HashMap<String, String> enterpriseDivisions = new HashMap<String, String>();
                backgroundService.setupAMAPIPosId(posId, enterpriseDivisions, new ActionCompleteCommand() {
                    @Override
                    public void onSuccess() {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setWaiting(false);
                                setSetupDivision("", enterpriseDivisions);
                            }
                        });
                    }

                    @Override
                    public void onError(String errMessage, int errCode) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setWaiting(false);
                                setSetupPOS(errMessage, returnPosIds);
                            }
                        });
                    }
                });
            } else {
                setSetupPrinter(backgroundService.setupAMAPIPosId(posId));
            }
        }
    }

    /**
     * The division step returns the printer types directly and moves on to the printer step. With
     * one division the spinner is skipped and index 0 is used.
     */
    private void doSetupDivision() {
        final String divisionId = returnDivisionIds.size() == 1 ? returnDivisionIds.get(0) : returnDivisionIds.get(spinnerDivision.getSelectedItemPosition());

        if (backgroundServiceBound) {
            setSetupPrinter(backgroundService.setupAMAPIDivisionId(divisionId));
        }
    }

    /**
     * Turns the spinner position into a type through availablePrinters. A USB type first needs
     * permission for the attached devices, and the overlay shows while that runs. Any other type
     * goes on at once.
     */
    private void doSetupPrinter() {
        PrinterType selectedPrinterType = availablePrinters.get(spinnerPrinterType.getSelectedItemPosition());
        Log.d("MainActivity", "doSetupPrinter: Selected printer type: " + selectedPrinterType);

        if (selectedPrinterType == PrinterType.Usb) {
            setWaiting(true);
            Log.d("MainActivity", "Requesting USB permissions");
            requestUsbPermissions(new PermissionResult() {
                @Override
                public void onResult(boolean granted) {
                    Log.d("MainActivity", "USB permission result: " + granted);
                    runOnUiThread(() -> {
                        setWaiting(false);
                        Log.d("MainActivity", "setWaiting(false) called");
                        if (granted) {
                            Log.d("MainActivity", "Proceeding with printer setup");
                            proceedWithPrinterSetup(selectedPrinterType);
                        } else {
                            Log.d("MainActivity", "Showing permission denied dialog");
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage("USB permission was not granted or no USB device was detected. Please ensure a USB printer is connected, grant permission, and try again.")
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    });
                }
            });
        } else {
            Log.d("MainActivity", "Proceeding with non-USB printer setup");
            proceedWithPrinterSetup(selectedPrinterType);
        }
    }

    /**
     * Asks USB permission for every attached device that lacks it, then calls back once. The
     * result is true when no device needed asking or every answer grants. It is false when there
     * is no USB manager, no device, a failed registration, any refusal or a 10-second timeout. The
     * counters are one-element arrays so that the receiver and the timeout lambda can change them.
     */
    private void requestUsbPermissions(PermissionResult callback) {
        Log.d("MainActivity", "Starting requestUsbPermissions");
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Log.e("MainActivity", "UsbManager is null");
            callback.onResult(false);
            return;
        }

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.isEmpty()) {
            Log.w("MainActivity", "No USB devices found");
            callback.onResult(false);
            return;
        }

        Log.d("MainActivity", "Found " + deviceList.size() + " USB devices");
        final int[] pendingPermissions = {0};
        final boolean[] allGranted = {true};

        BroadcastReceiver usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.oblafen.USB_PERMISSION".equals(intent.getAction())) {
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    Log.d("MainActivity", "Permission response: granted=" + granted);
                    if (!granted) {
                        allGranted[0] = false;
                    }
                    // Each answer lowers the count. At zero, the receiver unregisters itself and
                    // reports whether every answer granted.
                    pendingPermissions[0]--;
                    Log.d("MainActivity", "Pending permissions after response: " + pendingPermissions[0]);
                    if (pendingPermissions[0] <= 0) {
                        try {
                            context.unregisterReceiver(this);
                            Log.d("MainActivity", "Unregistered USB permission receiver");
                        } catch (IllegalArgumentException e) {
                            Log.w("MainActivity", "Receiver already unregistered", e);
                        }
                        Log.d("MainActivity", "Calling callback with result: " + allGranted[0]);
                        callback.onResult(allGranted[0]);
                    }
                }
            }
        };

        // Register receiver as not exported
        IntentFilter filter = new IntentFilter("com.oblafen.USB_PERMISSION");
        try {
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
            registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED);
            Log.d("MainActivity", "Registered USB permission receiver");
        } catch (IllegalArgumentException e) {
            Log.e("MainActivity", "Failed to register receiver", e);
            callback.onResult(false);
            return;
        }

        // Mutable, so the system can add the answer; explicit to this app.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0,
                new Intent("com.oblafen.USB_PERMISSION").setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
        // Example: with three devices, one of which already has permission, two requests are sent.
        // pendingPermissions becomes 2, and the callback waits for two broadcasts.
        for (UsbDevice device : deviceList.values()) {
            if (!usbManager.hasPermission(device)) {
                try {
                    usbManager.requestPermission(device, permissionIntent);
                    pendingPermissions[0]++;
                    Log.d("MainActivity", "Requested permission for device: " + device.getDeviceName());
                } catch (Exception e) {
                    Log.e("MainActivity", "Failed to request permission for device: " + device.getDeviceName(), e);
                    // A failed request still counts as pending and makes the result false. No
                    // broadcast comes for it, so the wait ends with the timeout's false.
                    pendingPermissions[0]++;
                    allGranted[0] = false;
                }
            }
        }

        Log.d("MainActivity", "Total pending permissions: " + pendingPermissions[0]);

        // Nothing was requested, so every device already had permission. The receiver is removed
        // and true is reported at once.
        if (pendingPermissions[0] == 0) {
            try {
                unregisterReceiver(usbReceiver);
                Log.d("MainActivity", "Unregistered receiver (no permissions needed)");
            } catch (IllegalArgumentException e) {
                Log.w("MainActivity", "Receiver already unregistered", e);
            }
            Log.d("MainActivity", "Calling callback with result: " + allGranted[0]);
            callback.onResult(allGranted[0]);
        } else {
            // Add timeout to prevent indefinite waiting
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // If every answer came in before the timeout, the count is 0 and this does
                // nothing. Otherwise the receiver is removed and false is reported.
                if (pendingPermissions[0] > 0) {
                    Log.w("MainActivity", "Timeout waiting for USB permissions, pending: " + pendingPermissions[0]);
                    try {
                        unregisterReceiver(usbReceiver);
                        Log.d("MainActivity", "Unregistered receiver after timeout");
                    } catch (IllegalArgumentException e) {
                        Log.w("MainActivity", "Receiver already unregistered", e);
                    }
                    Log.d("MainActivity", "Calling callback with result: false (timeout)");
                    callback.onResult(false);
                }
            }, 10000); // 10-second timeout
        }
    }

    /**
     * A type with required settings gets the settings form. Any other type is saved at once with
     * an empty settings map. After saving, POS builds go to the role step, taxi POS builds store
     * an empty role and skip it, and other builds go to the flag step.
     */
    private void proceedWithPrinterSetup(PrinterType selectedPrinterType) {
        List<Map.Entry<String, String>> conf = selectedPrinterType.getRequiredConfigurations(this);
        if (!conf.isEmpty()) {
            setSetupPrinterConfigurations(selectedPrinterType, "");
        } else {
            setWaiting(false);
            if (backgroundService != null) {
                backgroundService.setupPrinter(selectedPrinterType, new HashMap<>());
            }
            if (getString(R.string.is_pos).equals("true")) {
                if (getString(R.string.is_taxi).equals("true")) {
                    if (backgroundServiceBound)
                        backgroundService.setPosRole("");
                    doSetupFlags();
                } else {
                    setSetupPOSRole("");
                }
            } else {
                doSetupFlags();
            }
        }
    }

    /**
     * Collects the settings form, lets the printer type check them asynchronously, and saves them
     * only if they pass. The next step is then picked by the same POS, taxi and flag rule as
     * proceedWithPrinterSetup.
     */
    private void doSetupPrinterConfigurations() {

        final HashMap<String, String> printerConfigurations = new HashMap<String, String>();

        // Only EditText children are read, each keyed by its tag. Labels and spinners are skipped,
        // so a spinner's choice reaches the map only through the fields its listener fills.
        for(int i = 0;i < linearLayoutPrinterConfigurations.getChildCount();i++) {
            if (linearLayoutPrinterConfigurations.getChildAt(i) instanceof EditText) {
                EditText editText = (EditText) linearLayoutPrinterConfigurations.getChildAt(i);
                printerConfigurations.put((String) editText.getTag(), editText.getText().toString());
            }
        }

        setWaiting(true);

        selectedPrinter.validateConfigurations(this, printerConfigurations, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setWaiting(false);
                        if (backgroundService != null) {
                            backgroundService.setupPrinter(selectedPrinter, printerConfigurations);
                        }
                        if (getString(R.string.is_pos).equals("true")) {
                            if (getString(R.string.is_taxi).equals("true")) {
                                if (backgroundServiceBound)
                                    backgroundService.setPosRole("");
                                doSetupFlags();
                            } else {
                                setSetupPOSRole("");
                            }
                        } else {
                            doSetupFlags();
                        }
                    }
                });
            }

            @Override
            public void onError(String errMessage, int errCode) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setWaiting(false);
                        // A failure rebuilds the form through fillPrinterConfigurationForm, which
                        // removes all views, so the values typed before are gone when the message
                        // is shown.
                        setSetupPrinterConfigurations(selectedPrinter, errMessage);
                    }
                });
            }
        });
    }

    /**
     * Last setup step. POS builds have no order flags and start the service at once. Otherwise the
     * service lists the flags to configure: an empty list or an error also starts the service, and
     * a non-empty list fills and shows the flag view. The flag view's done callback in onCreate
     * then starts the service.
     */
    private void doSetupFlags() {
        Log.d("MainActivity", "doSetupFlags called, isFlagConfigurationShown: " + isFlagConfigurationShown);
        if (getString(R.string.is_pos).equals("true")) {
            // POS does not use order flags configurations
            if (backgroundServiceBound) {
                backgroundService.startService();
            }
            updateStatus(null);
            isFlagConfigurationShown = false; // Reset flag since we’re not showing flags
            Log.d("MainActivity", "POS mode, skipping flag configuration");
            return;
        }
        setWaiting(true);
        final HashMap<String, String> availableFlags = new HashMap<>();
        if (backgroundService != null) {
            // The service fills availableFlags before onSuccess. The empty-list and error paths
            // call updateStatus without posting to the UI thread, which is fine because
            // updateStatus posts its own drawing.
            backgroundService.getAvailableFlagsToConfigure(availableFlags, new ActionCompleteCommand() {
                @Override
                public void onSuccess() {
                    Log.d("MainActivity", "getAvailableFlagsToConfigure onSuccess, flags: " + availableFlags.size());
                    if (availableFlags.isEmpty()) {
                        // There are no order flags to configure
                        if (backgroundServiceBound) {
                            backgroundService.startService();
                        }
                        updateStatus(null);
                        isFlagConfigurationShown = false; // Reset flag since we’re not showing flags
                        Log.d("MainActivity", "No flags available, proceeding to status");
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setWaiting(false);
                                List<FlagConfiguration> flagConfigurations = new ArrayList<>();
                                if (backgroundService != null) {
                                    flagConfigurations = backgroundService.getOrderHandlingConfiguration();
                                }
                                flagConfigurationView.fillFlagConfiguration(availableFlags, flagConfigurations);
                                setFlagConfigurations();
                                Log.d("MainActivity", "Flags available, showing configuration view");
                            }
                        });
                    }
                }

                @Override
                public void onError(String errMessage, int errCode) {
                    Log.w("MainActivity", "getAvailableFlagsToConfigure onError: " + errMessage + ", code: " + errCode);
                    if (backgroundService != null) {
                        backgroundService.startService();
                    }
                    updateStatus(null);
                    isFlagConfigurationShown = false; // Reset flag on error
                    Log.d("MainActivity", "Error getting flags, proceeding to status");
                }
            });
        } else {
            Log.w("MainActivity", "Service not bound, cannot setup flags");
            isFlagConfigurationShown = false; // Reset flag if service unavailable
        }
    }
    /**
     * Maps the role text shown to a page. The "manage" role gives Front.html, while the "place"
     * role and any other text give an empty page. doEnterPOSView later sends the page as the
     * "resource" extra.
     */
    private void doSetupPOSRole() {
        String role = spinnerPOSRole.getSelectedItem().toString();
        String page = "";
        if (role.equals(getString(R.string.main_pos_role_place))) {
            page = "";
        }
        else if (role.equals(getString(R.string.main_pos_role_manage))) {
            page = "Front.html";
        }
        if (backgroundServiceBound) {
            backgroundService.setPosRole(page);
        }
        doSetupFlags();
    }

    /**
     * Offers pause-until times: the next multiple of RESTRICTED_TIME_PERIOD since the epoch, then
     * four more 30 minutes apart, then five 60 minutes apart. Example: at 10:07 on a clock whose
     * UTC offset is a whole number of hours, the choices are 10:30, 11:00, 11:30, 12:00, 12:30,
     * 13:00, 14:00, 15:00, 16:00, 17:00. At exactly 10:30:00.000, ceil keeps 10:30 as the first
     * choice.
     */
    private void doPauseOrders() {
        long dateTimePausedUntil = (long)Math.ceil((double)System.currentTimeMillis()/RESTRICTED_TIME_PERIOD);
        dateTimePausedUntil *= RESTRICTED_TIME_PERIOD;
        final long[] dateTimes = new long[RESTRICTED_TIME_PERIOD_COUNT+1];
        final String[] dateTimeStrings = new String[RESTRICTED_TIME_PERIOD_COUNT+1];
        // Index 0 is the "no" choice, stored as -1. The click handler pauses only for values above
        // 0, so picking it does nothing.
        dateTimes[0] = -1;
        dateTimeStrings[0] = getString(android.R.string.no);

        for(int i=0;i<RESTRICTED_TIME_PERIOD_COUNT;i++) {

            dateTimes[i + 1] = dateTimePausedUntil;
            dateTimeStrings[i + 1] = timeFormat.format(dateTimePausedUntil);
            // The step becomes 2 × 1,800,000 = 3,600,000 ms once i reaches
            // RESTRICTED_TIME_PERIOD_COUNT / 2 = 5, so entries 7 to 10 are an hour apart.
            dateTimePausedUntil += i >= RESTRICTED_TIME_PERIOD_COUNT / 2 ? (RESTRICTED_TIME_PERIOD * 2) : RESTRICTED_TIME_PERIOD;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.main_pause_confirmation);
        builder.setItems(dateTimeStrings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                long dateTimePausedUntil = dateTimes[which];
                if (dateTimePausedUntil > 0 && backgroundService != null && backgroundServiceBound) {
                    setWaiting(true);
                    // Success only clears the overlay; the status line is not redrawn here.
                    // Failure shows a notice that can't be cancelled.
                    backgroundService.pauseOrders(dateTimePausedUntil, new AMApiInterface.ActionCompleteCommand() {
                        @Override
                        public void onSuccess() {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setWaiting(false);
                                }
                            });
                        }

                        @Override
                        public void onError(String errMessage, int errCode) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setWaiting(false);
                                    new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name)
                                            .setMessage(R.string.main_pause_error)
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    });
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Asks for confirmation, then resumes orders in the service. A failure shows a notice that
     * can't be cancelled, and a missing or unbound service turns the yes button into a no-op.
     */
    private void doContinueOrders() {
        new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage(R.string.main_continue_confirmation)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (backgroundService != null && backgroundServiceBound) {
                            setWaiting(true);
                            backgroundService.continueOrders(new ActionCompleteCommand() {
                                @Override
                                public void onSuccess() {
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setWaiting(false);
                                        }
                                    });
                                }

                                @Override
                                public void onError(String errMessage, int errCode) {
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setWaiting(false);
                                            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name)
                                                    .setMessage(R.string.main_continue_error)
                                                    .setIcon(R.mipmap.ic_launcher)
                                                    .setCancelable(false)
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {

                                                        }
                                                    })
                                                    .show();
                                        }
                                    });
                                }
                            });
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();

    }

    /**
     * isFlagConfigurationShown stops a second fill from redrawing while the flag view is shown. It
     * is cleared in the done callback and in every doSetupFlags path that skips the view. The
     * reset button is hidden here too, so the flag step can only be left through the view.
     */
    private void setFlagConfigurations() {
        Log.d("MainActivity", "setFlagConfigurations called, isFlagConfigurationShown: " + isFlagConfigurationShown);
        if (isFlagConfigurationShown) {
            Log.w("MainActivity", "Flag configuration already shown, skipping");
            return;
        }
        isFlagConfigurationShown = true;

        textViewSetup.setVisibility(View.VISIBLE);
        linearLayoutLogin.setVisibility(View.GONE);
        linearLayoutEnterprise.setVisibility(View.GONE);
        linearLayoutPOS.setVisibility(View.GONE);
        linearLayoutPrinter.setVisibility(View.GONE);
        linearLayoutPrinterConfigurations.setVisibility(View.GONE);
        linearLayoutStatus.setVisibility(View.GONE);
        buttonLogin.setVisibility(View.GONE);
        buttonEnterprise.setVisibility(View.GONE);
        buttonPOS.setVisibility(View.GONE);
        buttonPrinter.setVisibility(View.GONE);
        buttonPrinterConfigurations.setVisibility(View.GONE);
        buttonStart.setVisibility(View.GONE);
        buttonStop.setVisibility(View.GONE);
        buttonHistory.setVisibility(View.GONE);
        buttonReset.setVisibility(View.GONE);
        flagConfigurationView.setVisibility(View.VISIBLE);
        buttonPause.setVisibility(View.GONE);
        buttonPlay.setVisibility(View.GONE);
        buttonPOSView.setVisibility(View.GONE);
        linearLayoutDivision.setVisibility(View.GONE);
        buttonDivision.setVisibility(View.GONE);
        Log.d("MainActivity", "setFlagConfigurations completed");
    }

    /**
     * Only asks the service to start; the screen is not changed here and follows the next status
     * report.
     */
    private void doStart() {
        if (backgroundServiceBound) {
            backgroundService.startAMAPIService();
        }
    }

    /**
     * Stopping needs a yes in a confirmation dialog, and it reaches the service only while bound.
     */
    private void doStop() {
        new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage(getString(R.string.main_stop_confirmation))
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (backgroundServiceBound)
                            backgroundService.stopAMAPIService();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Clicks are dropped while the progress overlay is shown. This stops a step from being started
     * twice while its request is still pending, and blocks all input while unbound.
     */
    @Override
    public void onClick(View v) {
        Log.d("MainActivity", "onClick called, view: " + v.getId() + ", isWaiting: " + isWaiting());
        if (isWaiting()) {
            Log.w("MainActivity", "Click ignored due to waiting state");
            return;
        }

        if (v == buttonLogin) {

            doSetupLogin();
        }
        else if (v == buttonEnterprise) {

            doSetupEnterprise();
        }
        else if (v == buttonPOS) {

            doSetupPOS();
        }
        else if (v == buttonStart) {

            doStart();
        }
        else if (v == buttonStop) {

            doStop();
        }
        else if (v == buttonReset) {

            doReset();
        }
        else if (v == buttonPrinter) {

            doSetupPrinter();
        }
        else if (v == buttonPrinterConfigurations) {

            doSetupPrinterConfigurations();
        }
        else if (v == buttonHistory) {

            enterHistoryMode();
        }
        else if (v == buttonPause) {

            doPauseOrders();
        }
        else if (v == buttonPlay) {

            doContinueOrders();
        }
        else if (v == buttonPOSView) {

            doEnterPOSView();
        }
        else if (v == refuseButton) {

            onRefuseOrder();
        }
        else if (v == acceptButton) {

            onAcceptOrder();
        }
        else if (v == buttonDivision) {
            doSetupDivision();
        }
        else if (v == buttonPOSRole) {
            doSetupPOSRole();
        }
    }

    /**
     * Update the user interface with new app status and status related message
     * @param connErrorMessage to be displayed
     */
    @Override
    public void onAppStatusChanged(AppStatus newAppStatus, String connErrorMessage) {

        // newAppStatus isn't used: updateStatus reads the status from the service itself, and a
        // non-empty message forces a redraw.
        updateStatus(connErrorMessage);
    }

    private void requestPermissions(String[] permissions, PermissionResult callback) {
        if (isRequestingPermissions) return;

        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            isRequestingPermissions = true;
            pendingPermissionResult = callback;
            ActivityCompat.requestPermissions(MainActivity.this, permissionsToRequest.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        } else {
            callback.onResult(true);
        }
    }
    /**
     * Handles only REQUEST_ENABLE_BT. Any result other than RESULT_OK shows a short toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK) {
            Toast.makeText(this, "Bluetooth não ativado.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The error type passed in isn't used. updateStatus reads the current error from the service
     * and opens or closes the dialog to match it.
     */
    @Override
    public void onOrderActionError(AlertType errorAlertType) {
        updateStatus(null);
    }

    @Override
    public void onPrintImageGenerated(List<Bitmap> imageBitmaps) {

    }

    @Override
    public void onPrintFinished(String documentName) {

    }

    /**
     * Back first closes the history view, then the order prompt. Only when neither is attached
     * does it leave. On leaving, the service is stopped unless it is CONNECTED, so a running
     * connection goes on after the screen closes.
     */
    @Override
    public void onBackPressed() {

        if (historyView != null && historyView.isAttachedToWindow()) {
            historyView.close();
        }
        else if (currentPromptOrderView != null && currentPromptOrderView.isAttachedToWindow()) {
            currentPromptOrderView.close();
        }
        else {
            // This needs the binding: once onStop has unbound, the service isn't stopped from
            // here.
            if (backgroundServiceBound && !backgroundService.getAppStatus().equals(AppStatus.CONNECTED)) {
                Intent intent = new Intent(this, AMPrintService.class);
                stopService(intent);
            }
            super.onBackPressed();
            finish();
        }
    }

    /**
     * The activity detaches from service callbacks when it leaves the foreground, and attaches
     * again when it comes back.
     */
    @Override
    public void onPause() {

        if (backgroundServiceBound) {
            backgroundService.unbindAMPrintServiceInterface();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Events raised while the activity was detached never reached it, so the screen is
        // refreshed from the service's status on return.
        if (backgroundServiceBound) {
            backgroundService.bindAMPrintServiceInterface(this);
            updateStatus(null);
        }
    }

    @Override
    public void onDestroy() {

        // Same rule as back: only a service that is not CONNECTED is stopped with the activity.
        // onStop has unbound already, so the service kept from the binding is asked.
        if (backgroundService != null && !backgroundService.getAppStatus().equals(AppStatus.CONNECTED)) {
            Intent intent = new Intent(this, AMPrintService.class);
            stopService(intent);
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the settings form from the type's required configurations, a list of key and
     * ConfigurationType-name pairs. Each key gets a centred label, then an EditText for TEXT and
     * NUMBER or a device spinner for SPINNER. ConfigurationType.valueOf throws
     * IllegalArgumentException for a name it doesn't know. Each EditText is tagged with its key,
     * and doSetupPrinterConfigurations reads the tags back.
     */
    private void fillPrinterConfigurationForm(PrinterType printerType) {
        List<Map.Entry<String, String>> confFieldsList = printerType.getRequiredConfigurations(MainActivity.this);

        linearLayoutPrinterConfigurations.removeAllViews();

        boolean isFirst = true;

        // Key-to-EditText map that the PRINTER_NAME spinner uses to fill other fields. It is
        // looked up when a selection is made, so fields listed after the spinner are found too. A
        // key with no field here is skipped by the null checks.
        Map<String, EditText> confFields = new HashMap<>();

        for (Map.Entry<String, String> confField : confFieldsList) {
            ConfigurationType confType = ConfigurationType.valueOf(confField.getValue());

            // Add the label TextView for the field
            TextView label = new TextView(this);
            label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            label.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

            // Labels take the width and height of the password label from the login form, so the
            // form keeps the login layout's look.
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    textViewPassword.getLayoutParams().width,
                    textViewPassword.getLayoutParams().height
            );
            // Every label after the first gets the password label's top margin
            if (!isFirst) {
                labelParams.topMargin = ((LinearLayout.LayoutParams) textViewPassword.getLayoutParams()).topMargin;
            }
            label.setLayoutParams(labelParams);
            label.setText(getConfFieldText(confField.getKey()));
            linearLayoutPrinterConfigurations.addView(label);

            // Handle different types of views (EditText or Spinner)
            switch (confType) {
                case TEXT:
                case NUMBER:
                    // Add the EditText for the configuration
                    EditText editText = new EditText(this);
                    editText.setTag(confField.getKey());
                    editText.setBackground(getDrawable(R.drawable.text_box_shape));

                    ViewGroup.LayoutParams editTextParams = new ViewGroup.LayoutParams(
                            editTextUsername.getLayoutParams().width,
                            editTextUsername.getLayoutParams().height
                    );
                    editText.setLayoutParams(editTextParams);
                    editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                    confFields.put(confField.getKey(), editText);

                    linearLayoutPrinterConfigurations.addView(editText);
                    break;

                case SPINNER:
                    // USB types list USB devices, and every other type lists Bluetooth devices.
                    List<String> options = printerType == PrinterType.Usb
                            ? USBPrinterInterface.getAvailableDevices(MainActivity.this)
                            : BluetoothPrinterInterface.getAvailableDevices(MainActivity.this);
                    Spinner spinner = new Spinner(this);
                    spinner.setTag(confField.getKey());

                    // Create and set the Spinner adapter
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);

                    spinner.setBackground(getDrawable(R.drawable.text_box_shape));

                    LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    spinner.setLayoutParams(spinnerParams);
                    linearLayoutPrinterConfigurations.addView(spinner);

                    // Add a listener to handle spinner item selection
                    if (confField.getKey().equals("PRINTER_NAME")) {
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                String selectedDevice = (String) parent.getSelectedItem();

                                // Handle selection for USB devices
                                if (printerType == PrinterType.Usb) {
                                    try {
                                        // The split separators are "VID: " and ", PID: ". An entry
                                        // such as "Printer (VID: 1234, PID: 5678)" splits into
                                        // ["Printer (", "1234", "5678)"], giving vendor id 1234
                                        // and, once ")" is removed, product id 5678.
                                        String[] parts = selectedDevice.split("VID: |, PID: ");
                                        // Fewer than three parts means the entry lacks one of the
                                        // markers, and both fields are left as they are.
                                        if (parts.length >= 3) {
                                            String vendorId = parts[1].trim();
                                            String productId = parts[2].replace(")", "").trim();

                                            EditText vendorIdEditText = confFields.get(USBPrinterInterface.ConfigurationParameters.VENDOR_ID.name());
                                            EditText productIdEditText = confFields.get(USBPrinterInterface.ConfigurationParameters.PRODUCT_ID.name());

                                            if (vendorIdEditText != null) {
                                                vendorIdEditText.setText(vendorId);
                                            }
                                            if (productIdEditText != null) {
                                                productIdEditText.setText(productId);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Handle selection for Bluetooth devices
                                } else if (printerType == PrinterType.BlueTooth || printerType == PrinterType.BlueToothText) {
                                    try {
                                        // The text between the first "(" and the first ")" becomes
                                        // the MAC field: "Name (X)" gives X. An entry without a
                                        // matching pair is copied whole.
                                        int startIndex = selectedDevice.indexOf('(');
                                        int endIndex = selectedDevice.indexOf(')');

                                        EditText macEditText = confFields.get(PrinterInterface.ConfigurationParams.MAC_ADDRESS.name());

                                        if (macEditText != null) {
                                            if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
                                                String macAddress = selectedDevice.substring(startIndex + 1, endIndex).trim();
                                                macEditText.setText(macAddress);
                                            } else {
                                                macEditText.setText(selectedDevice);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // With nothing selected, the fields the spinner fills are cleared, so
                            // no stale device id is submitted.
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                                if (printerType == PrinterType.Usb) {
                                    EditText vendorIdEditText = confFields.get(USBPrinterInterface.ConfigurationParameters.VENDOR_ID.name());
                                    EditText productIdEditText = confFields.get(USBPrinterInterface.ConfigurationParameters.PRODUCT_ID.name());

                                    if (vendorIdEditText != null) {
                                        vendorIdEditText.setText("");
                                    }
                                    if (productIdEditText != null) {
                                        productIdEditText.setText("");
                                    }
                                } else if (printerType == PrinterType.BlueTooth || printerType == PrinterType.BlueToothText) {
                                    EditText macEditText = confFields.get(PrinterInterface.ConfigurationParams.MAC_ADDRESS.name());

                                    if (macEditText != null) {
                                        macEditText.setText("");
                                    }
                                }
                            }
                        });
                    }
                    break;
            }

            isFirst = false;
        }
    }

    /**
     * Label text for a settings key. Keys without a known label are shown as the raw key.
     */
    private String getConfFieldText(String key) {
        switch (key) {
            case "IP":
                return getString(R.string.printer_config_ip);
            case "PORT":
                return getString(R.string.printer_config_port);
            case "NUM_OF_CHAR_COLS":
                return getString(R.string.printer_config_num_of_char_cols);
            case "BITMAP_SIZE":
                return getString(R.string.printer_bitmap_size);
            case "PRINTER_NAME":
                return "Printers List";
            default:
                return key;
        }
    }

    /**
     * The first prompt removes everything from the main layout and puts a full-size
     * PromptOrderView there, with the alert overlay added back above it. Later prompts reuse the
     * same view and only pass the new order. The main content comes back only through
     * onOrderReceivedPromptDone.
     */
    @Override
    public void onOrderReceivedPrompt(List<Bitmap> imageBitmaps, String orderDetails, List<FlagConfiguration> flagConfigurations, HashSet<String> activeFlags, boolean isWorking, String clientLocation, HashMap<String, String> locations, ActivateFlagCommand onActivateFlag, HistoryCommand onPreviousHistoryOrder, HistoryCommand onNextHistoryOrder, HistoryCommand onCloseHistoryOrder) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentPromptOrderView == null) {
                    currentPromptOrderView = new PromptOrderView(MainActivity.this);
                    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.MATCH_PARENT,
                            ConstraintLayout.LayoutParams.MATCH_PARENT
                    );
                    currentPromptOrderView.setLayoutParams(layoutParams);
                    constraintLayoutMain.removeAllViews();
                    constraintLayoutMain.addView(currentPromptOrderView);
                    // Adding alertOverlay last keeps it above the prompt, so alerts still cover
                    // the screen.
                    constraintLayoutMain.addView(alertOverlay);
                }
                currentPromptOrderView.onOrderReceivedPrompt(imageBitmaps, orderDetails, flagConfigurations, activeFlags, isWorking, clientLocation, locations, onActivateFlag, onPreviousHistoryOrder, onNextHistoryOrder, onCloseHistoryOrder);
            }
        });
    }

    @Override
    public void onOrderReceivedPromptError(AlertType errorAlertType, OrderProcessCommand acknowledgeCommand) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no prompt shown, the error is dropped and acknowledgeCommand is never
                // called.
                if (currentPromptOrderView != null) {
                    currentPromptOrderView.onOrderFlagError(errorAlertType, acknowledgeCommand);
                }
            }
        });
    }

    /**
     * Puts the original children back in the order logo, content, overlay, which keeps the overlay
     * on top. The null check runs on the calling thread, so nothing is posted when no prompt is
     * shown.
     */
    @Override
    public void onOrderReceivedPromptDone() {
        if (currentPromptOrderView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentPromptOrderView = null;
                    constraintLayoutMain.removeAllViews();
                    constraintLayoutMain.addView(constraintLayoutLogo);
                    constraintLayoutMain.addView(constraintLayoutContent);
                    constraintLayoutMain.addView(alertOverlay);
                }
            });
        }
    }

    @Override
    public void onWait(boolean isWaiting) {
        // Service wait requests can come from any thread, so the overlay is set on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWaiting(isWaiting);
            }
        });
    }

    @Override
    public void onPromptWait(boolean isWaiting) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The prompt's own waiting state, separate from the main overlay. It is ignored
                // when no prompt is shown.
                if (currentPromptOrderView != null) {
                    currentPromptOrderView.setWaiting(isWaiting);
                }
            }
        });

    }

    /**
     * Answers through yes or no depending on whether the prompt is waiting. With no prompt shown,
     * neither is called.
     */
    @Override
    public void isPromptWaiting(OrderProcessCommand yes, OrderProcessCommand no) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentPromptOrderView != null) {
                    if (currentPromptOrderView.isWaiting()) {
                        yes.onSuccess();
                    }
                    else {
                        no.onSuccess();
                    }
                }
            }
        });
    }

    /**
     * The single-space message is non-empty, so updateStatus redraws even when the status hasn't
     * changed, which refreshes the paused-until text and the pause and play buttons. The overlay
     * set here is cleared by that redraw: at once for UNCONFIGURED, DISCONNECTED and
     * RETRY_CONNECTION, and after the pause query for CONNECTED.
     */
    @Override
    public void onPausedChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWaiting(true);
                updateStatus(" ");
            }
        });
    }

    /**
     * Shows the accept dialog with its progress hidden. The message names the enterprise once
     * updateStatus has learned it.
     */
    @Override
    public void onOrderAcceptRequest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                acceptOrderProgressBar.setVisibility(View.GONE);
                acceptDialog.setVisibility(View.VISIBLE);
                if (enterpriseName != null) {
                    acceptMessage.setText(AlertType.ORDER_ACCEPT_REQUEST_MESSAGE.getMessage(MainActivity.this, enterpriseName));
                }
                else {
                    acceptMessage.setText(AlertType.ORDER_ACCEPT_REQUEST_MESSAGE.getMessage(MainActivity.this));
                }
            }
        });
    }

    /**
     * Shows progress and asks the service to accept the pending request. On failure, errCode 0
     * shows the generic error and any other code the "unable" message. The accept dialog stays
     * visible either way; refuse, or updateStatus once no request remains, hides it. While unbound
     * nothing happens.
     */
    private void onAcceptOrder() {
        if (backgroundServiceBound) {
            acceptOrderProgressBar.setVisibility(View.VISIBLE);
            backgroundService.acceptOrderAcceptRequest(new ActionCompleteCommand() {
                @Override
                public void onSuccess() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            acceptOrderProgressBar.setVisibility(View.GONE);
                            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name)
                                    .setMessage(R.string.order_accept_request_accepted)
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    });
                }

                @Override
                public void onError(String errMessage, int errCode) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            acceptOrderProgressBar.setVisibility(View.GONE);
                            if (errCode == 0) {
                                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name)
                                        .setMessage(R.string.order_accept_request_error)
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                            else {
                                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name)
                                        .setMessage(R.string.order_accept_request_unable)
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        }
                    });
                }
            });

        }
    }

    /**
     * Tells the service to refuse, when bound, and hides the accept dialog and its progress
     * whether bound or not.
     */
    private void onRefuseOrder() {
        if (backgroundServiceBound) {
            backgroundService.refuseOrderAcceptRequest();
        }
        acceptOrderProgressBar.setVisibility(View.GONE);
        acceptDialog.setVisibility(View.GONE);
    }

    /**
     * Cancelling goes through onRefuseOrder, so the service is also asked to refuse. updateStatus
     * calls this whenever the service has no accept request.
     */
    @Override
    public void onOrderAcceptCancel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRefuseOrder();
            }
        });
    }

    @Override
    public void onHistoryList(List<HistoryLine> historyList, List<FlagConfiguration> flagConfigurations) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty history shows a notice that can't be cancelled, and no view is built.
                if (historyList.isEmpty()) {
                    new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name)
                            .setMessage(R.string.no_history_message)
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .show();
                }
                else {
                    // The history view replaces the main layout, with the alert overlay added back
                    // on top. Both of its overrides restore logo, content and overlay in that
                    // order.
                    historyView = new HistoryView(MainActivity.this, historyList, flagConfigurations) {
                        @Override
                        public void selectHistory(HistoryLine historyLine, int position) {
                            constraintLayoutMain.removeAllViews();
                            constraintLayoutMain.addView(constraintLayoutLogo);
                            constraintLayoutMain.addView(constraintLayoutContent);
                            constraintLayoutMain.addView(alertOverlay);
                            // The main screen is put back before the service prompts the chosen
                            // order, so the prompt view takes over from the normal layout.
                            backgroundService.promptOrderHistory(historyLine, position);
                        }

                        @Override
                        public void close() {
                            constraintLayoutMain.removeAllViews();
                            constraintLayoutMain.addView(constraintLayoutLogo);
                            constraintLayoutMain.addView(constraintLayoutContent);
                            constraintLayoutMain.addView(alertOverlay);
                        }
                    };
                    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.MATCH_PARENT,
                            ConstraintLayout.LayoutParams.MATCH_PARENT
                    );
                    historyView.setLayoutParams(layoutParams);
                    constraintLayoutMain.removeAllViews();
                    constraintLayoutMain.addView(historyView);
                    constraintLayoutMain.addView(alertOverlay);
                }
            }
        });
    }

    /**
     * Alerts can be raised from any thread, so the overlay and its pulse are started on the UI
     * thread.
     */
    @Override
    public void onAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setAlert(true);
            }
        });
    }

    @Override
    public void onReaderDetails(String posId, String message) {

    }

    @Override
    public void onTaxiValue(String type, String value) {

    }

    @Override
    public void onReaderValue(String value, String error) {

    }

    /**
     * Only asks the service for the list; nothing is drawn here, and the history is shown only
     * from onHistoryList.
     */
    public void enterHistoryMode() {
        if (backgroundService != null)
            backgroundService.promptHistoryList();
    }

    /**
     * Callback with a single result, shared by the permission and USB helpers. true means granted.
     */
    public interface PermissionResult {
        void onResult(boolean granted);
    }

    /**
     * Reports false below Android 10. Without the permission, it asks only when the system says a
     * rationale should be shown, and only after an explanatory dialog. Otherwise it reports false
     * without asking. Already held, it reports true.
     */
    public void requestBackgroundLocationPermission(PermissionResult result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // No Android 9 ou inferior, não há permissão em segundo plano
            result.onResult(false);
            return;
        }

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Requer permissão de localização em segundo plano
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                // Mostra motivo para o usuário antes de pedir novamente
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.main_location_background_required)
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                pendingPermissionResult = result;
                                // The second argument is an int, so this calls the Activity's
                                // requestPermissions(String[], int), not the PermissionResult
                                // overload. The answer reaches pendingPermissionResult through
                                // onRequestPermissionsResult.
                                requestPermissions(
                                        new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                        PERMISSION_REQUEST_CODE
                                );
                            }
                        })
                        .show();
            } else {
                // Já negado sem justificativa
                result.onResult(false);
            }
        } else {
            // Já tem permissão
            result.onResult(true);
        }
    }

    /**
     * Both fine and coarse location must already be held to skip the request. Otherwise a dialog
     * that can't be cancelled explains first, and the request follows when it is confirmed.
     */
    public void requestLocationPermission(PermissionResult result) {
        // Verifica se já possui permissão de localização
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            result.onResult(true);
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.main_location_required)
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        pendingPermissionResult = result;
                        // Fine is listed first, and onRequestPermissionsResult reads only the
                        // first grant result, so the fine permission decides what the callback
                        // receives.
                        requestPermissions(new String[]{
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION
                        }, PERMISSION_REQUEST_CODE);
                    }
                })
                .show();
    }

    /**
     * On Android 12 and later, BLUETOOTH_CONNECT is asked after a dialog that can't be cancelled,
     * unless it is already held. Earlier versions report true at once.
     */
    public void requestBluetoothPermission(PermissionResult result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ exige BLUETOOTH_CONNECT
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.main_bluetooth_required)
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                pendingPermissionResult = result;
                                requestPermissions(new String[]{
                                        android.Manifest.permission.BLUETOOTH_CONNECT,
                                        android.Manifest.permission.BLUETOOTH_CONNECT,
                                }, PERMISSION_REQUEST_CODE);
                            }
                        })
                        .show();
            } else {
                result.onResult(true);
            }
        } else {
            // Android <12 não exige permissão especial
            result.onResult(true);
        }
    }

    /**
     * On Android 13 and later, POST_NOTIFICATIONS is asked after a dialog that can't be cancelled,
     * unless it is already held. Earlier versions report true at once.
     */
    public void requestPostNotificationPermission(PermissionResult result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Usuário ainda não deu permissão
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.main_notification_required)
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, null) // Inicialmente substituído
                        .show();

                // The positive button gets its listener after show(). With a listener set straight
                // on the button, the dialog no longer closes itself, so dismiss is called
                // explicitly before the request.
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(v -> {
                    dialog.dismiss();
                    pendingPermissionResult = result;
                    requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            PERMISSION_REQUEST_CODE
                    );
                });

            } else {
                result.onResult(true); // Já concedido
            }
        } else {
            result.onResult(true); // Android < 13
        }
    }

    /**
     * Asks WAKE_LOCK through the Activity's requestPermissions, with no explanatory dialog, when
     * it isn't held, and reports true at once when it is.
     */
    public void requestWakeLockPermission(PermissionResult result) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK)
                != PackageManager.PERMISSION_GRANTED) {
            pendingPermissionResult = result;
            requestPermissions(new String[]{Manifest.permission.WAKE_LOCK}, PERMISSION_REQUEST_CODE);
        } else {
            result.onResult(true);
        }
    }

    /**
     * Passes the result to the waiting callback. Only the first grant result counts, and an empty
     * results array, which Android sends when the request is interrupted, counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (pendingPermissionResult != null) {
                pendingPermissionResult.onResult(granted);
            }
        }
    }

    /**
     * Shows or hides the alert overlay and starts or cancels its pulse with it. Cancelling leaves
     * the background alpha at whatever value the animation last set.
     */
    private void setAlert(boolean isAlert) {
        alertOverlay.setVisibility(isAlert?View.VISIBLE:View.GONE);

        if (isAlert) {
            opacityAnimator.start();
        }
        else {
            opacityAnimator.cancel();
        }
    }

}
