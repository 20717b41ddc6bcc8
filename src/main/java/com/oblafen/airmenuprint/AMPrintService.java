/*
 * Runs as a sticky foreground Android service that stays connected to the order API and turns each
 * incoming order into rendered details. Each order is then either printed at once or shown to a
 * bound UI as a prompt with flag buttons; when no UI is bound, system notifications and a looping
 * alert sound stand in. The AMApiInterface subclass built in onStartCommand is the entry point:
 * onOrder records history, handleOrder fetches details with retries and a hard timeout, and
 * printOrder or promptOrder ends by calling the order's OrderProcessCommand. Shared fields hold
 * the prompted order, the last failed order, the history cursor and a courier accept-request
 * queue. onStartCommand must run before the other public methods.
 */
package com.oblafen.airmenuprint;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.oblafen.airmenuprint.AMApiInterface.ActionCompleteCommand;
import com.oblafen.airmenuprint.AMApiInterface.ApiStatus;
import com.oblafen.airmenuprint.AMApiInterface.OrderProcessCommand;
import com.oblafen.airmenuprint.AMOrderDetailsHelper.OrderDetailsCallback;
import com.oblafen.airmenuprint.input.ReaderInterface;
import com.oblafen.airmenuprint.input.X64UHFTabReaderInterface;
import com.oblafen.airmenuprint.input.X64XTouchOpticalReaderInterface;
import com.oblafen.airmenuprint.printer.PrinterInterface;
import com.oblafen.airmenuprint.taxi.SmartTDTaxiInterface;
import com.oblafen.airmenuprint.taxi.TaxiInterface;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clients bind through LocalBinder and then register their callbacks with
 * bindAMPrintServiceInterface. Most UI feedback goes through appStatusCommand, and each path
 * checks it for null before use.
 */
public class AMPrintService extends Service {

    /**
     * Low-importance channel that carries the ongoing foreground status notification.
     */
    public static final String CHANNEL_ID = "OblaFenPrintService";
    /**
     * High-importance channel with the default notification sound and vibration, used for order
     * and error alerts.
     */
    public static final String ALERT_CHANNEL_ID = "OblaFenPrintAlerts";
    public static final String ESC_P_MIMETYPE = "data:application/esc;";
    public static final String ESC_P_MIMETYPE_BASE64 = "data:application/esc;base64,";

    /**
     * The foreground notification uses NOTIFICATION_ID. Alert types share ALERT_NOTIFICATION_ID,
     * so a new alert replaces the one shown before. Accept requests have their own id so they can
     * be cancelled without touching other alerts.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final int ALERT_NOTIFICATION_ID = 2;
    public static final int ALERT_ORDER_ACCEPT_NOTIFICATION_ID = 3;
    /**
     * Delay in milliseconds before handlePromptUpdate asks again whether the UI is still busy.
     */
    private static final long PROMPT_WORKING_WAIT = 500;
    /**
     * Number of extra attempts, not total attempts. The counter passes through 3, 2, 1 and 0 and
     * retries only while it is above zero, so an order gets up to four tries.
     */
    private static final int PRINT_RETRIES = 3;
    /**
     * 45 × 60000 ms = 2,700,000 ms, so a successful token push is repeated every 45 minutes.
     */
    private static final long REFRESH_FIREBASE_TOKEN_TIME = 45 * 60000;
    /**
     * 30000 ms: after a failed token fetch or push, the next try comes 30 seconds later.
     */
    private static final long RETRY_REFRESH_FIREBASE_TOKEN_TIME = 30000;
    /**
     * 300000 ms = 5 minutes during which a refused accept request is dropped if it arrives again.
     */
    private static final long IGNORE_ACCEPT_REQUEST_TIME = 300000;

    /**
     * getAppStatus converts ApiStatus by constant name with valueOf. Every ApiStatus constant
     * therefore needs a same-named constant here, or valueOf throws IllegalArgumentException.
     */
    public static enum AppStatus {
        UNCONFIGURED,
        DISCONNECTED,
        CONNECTED,
        CONNECTING,
        RETRY_CONNECTION
    }

    /**
     * Pairs each alert with a format string resource and the notification id it is posted under.
     * NONE carries no resource and marks "no pending error" in currentOrderActionError.
     */
    public static enum AlertType {
        NONE(null),
        PRINT_ERROR(R.string.print_error_message),
        PRINT_ERROR_NO_PAPER(R.string.print_no_paper_error_message),
        ORDER_PROMPT(R.string.order_prompt_alert),
        ORDER_PROMPT_ERROR(R.string.order_prompt_error),
        FLAG_ACTIVATION_ERROR(R.string.flag_activation_error),
        ORDER_ACCEPT_REQUEST(R.string.order_accept_request_notification, ALERT_ORDER_ACCEPT_NOTIFICATION_ID),
        ORDER_ACCEPT_REQUEST_MESSAGE(R.string.order_accept_request_message);

        Integer resId;
        Integer notificationId;
        /**
         * One-argument form: the alert is posted under the shared ALERT_NOTIFICATION_ID.
         */
        AlertType(Integer resId) {
            this(resId, ALERT_NOTIFICATION_ID);
        }
        AlertType(Integer resId, Integer notificationId) {
            this.resId = resId;
            this.notificationId = notificationId;
        }

        /**
         * Uses the app name as the value substituted into the message.
         */
        public String getMessage(Context context) {
            return getMessage(context,context.getString(R.string.app_name));
        }

        /**
         * With no resource (only NONE), returns the constant's name. Otherwise, formats the
         * resource with name as its only argument, so a resource containing %s shows the
         * enterprise or app name in that spot.
         */
        public String getMessage(Context context, String name) {
            if (resId == null) {
                return name();
            } else {
                return String.format(context.getString(resId),new Object[]{name});
            }
        }
    }

    /**
     * Callback handed to the UI for the previous, next and reset buttons while a history entry is
     * prompted.
     */
    public static interface HistoryCommand {
        public void execute();
    }

    /**
     * Callback the UI calls when the user switches a flag on or off for the prompted order.
     */
    public static interface ActivateFlagCommand {
        public void activateFlag(Activity activity, String flag, boolean activate);
    }

    /**
     * A courier request to accept an order by raising a flag. getMapId keys it by order and flag:
     * order "42" with flag "ready" gives "42#ready", so the same order with another flag counts as
     * a separate request.
     */
    private class AcceptOrderRequest {
        String orderId;
        String flag;
        String userGroup;

        public String getMapId() {
            return orderId + "#" + flag;
        }
    }

    /**
     * Returned from onBind so bound clients in the same process get this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();
    private Ringtone ringtone;
    private PowerManager.WakeLock wakeLock;
    private PrinterInterface printerInterface;
    /**
     * Guards onStartCommand so repeated start intents do not rebuild the interfaces or acquire a
     * second wake lock.
     */
    private boolean started = false;
    private SetupData setupData;
    private AMApiInterface amApiInterface;
    private AMCourierInterface amCourierInterface;
    /**
     * UI callbacks of the bound client. When this is null, prompts and errors fall back to
     * notifications.
     */
    private AMPrintServiceInterface appStatusCommand;
    private NotificationManager mNotificationManager = null;
    private Activity activity;
    /**
     * Non-null exactly while the alert loop runs; isAlert relies on this.
     */
    private Timer ringtoneTimer;
    private Timer promptUpdateTimer;
    /**
     * Snapshot of the order whose handling last failed, kept so that retryPrint and skipPrint can
     * resume it. NONE means no failure is waiting, and a later failure overwrites the snapshot.
     */
    private AlertType currentOrderActionError = AlertType.NONE;
    private OrderProcessCommand currentOrderActionCommand = null;
    private String currentOrderActionId = null;
    private String currentOrderActionGivenFile = null;
    private boolean currentOrderActionIsHistory = false;
    private HashMap<String, String> currentOrderActionEnterpriseLocations;
    private String currentOrderActionClientLocation;
    /**
     * State of the one order currently prompted; currentPromptOrder is null when no prompt is
     * held.
     */
    private String currentPromptOrder = null;
    private String currentPromptGivenFile = null;
    private String currentPromptClientLocation = null;
    private HashMap<String, String> currentPromptEnterpriseLocations = null;
    private boolean currentPromptIsHistory = false;
    private HashSet<String> currentPromptActiveFlags = null;
    private OrderProcessCommand currentPromptProcessCommand = null;
    private List<Bitmap> currentPromptOrderDetailsImages = null;
    private String currentPromptOrderDetailsText = null;
    /**
     * True while a flag action is running. It is passed to the UI as disableButtons so a redraw
     * does not offer the buttons again too early.
     */
    private boolean currentPromptWorking = false;
    private Timer firebaseTokenTimer;
    /**
     * Offset back from the newest history line: 0 is the newest entry, and each step to "previous"
     * adds one.
     */
    private int curHistoryIdx = 0;
    /**
     * True while a live order is being handled. Each history-driven step checks it and stops, so
     * browsing history cannot interfere with a new order.
     */
    private boolean suppressHistory = false;
    /**
     * Queue of pending accept requests, oldest first. The map holds the same requests by map id to
     * find duplicates. The ignore map stores, for each map id, the time in milliseconds until
     * which that request is dropped.
     */
    private List<AcceptOrderRequest> orderAcceptRequests = new ArrayList<>();
    private HashMap<String,AcceptOrderRequest> orderAcceptRequestMap = new HashMap<>();
    private HashMap<String,Long> orderAcceptRequestIgnoreMap = new HashMap<>();
    private ArrayList<ReaderInterface> readerInterfaces = new ArrayList<>();
    private ArrayList<TaxiInterface> taxiInterfaces = new ArrayList<>();
    /**
     * One timer shared by all order handling, so only one hard timeout is pending at a time.
     */
    private Timer timeoutTimer = null;
    /**
     * Cached version label, filled on the first getAppVersion call.
     */
    private static String versionCode;

    private static final String HISTORY_LINES_NAME = "historyLines";
    private static final String HISTORY_PREF = "History";
    /**
     * The stored history keeps at most this many orders; the oldest is dropped first.
     */
    private static final int MAX_HISTORY_LINE_SIZE = 50;
    /**
     * 60000 ms = 60 seconds before a detail fetch or print that has not finished counts as failed.
     */
    private static final long ORDER_HANDLING_HARD_TIMEOUT = 60000;

    public AMPrintService() {
    }

    public ArrayList<TaxiInterface> getTaxiInterfaces() {
        return taxiInterfaces;
    }

    /**
     * Wraps the single bitmap in a list for the printer. When there is no printer, or print
     * throws, PRINT_ERROR goes to the handler, and the handler may be null.
     */
    public void printBitmap(Activity activity, Bitmap bitmap, PrinterInterface.PrintDoneHandler printDoneHandler) {
        if (printerInterface != null) {
            try {
                List<Bitmap> bl = new ArrayList<>();
                bl.add(bitmap);
                printerInterface.print(activity, bl, printDoneHandler);
            } catch (Exception e) {
                Log.i("AMPrintService","Printing not successful: " + e.getMessage());
                if (printDoneHandler != null) {
                    printDoneHandler.onPrintError(AlertType.PRINT_ERROR);
                }
            }
        } else if (printDoneHandler != null) {
            printDoneHandler.onPrintError(AlertType.PRINT_ERROR);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The order of setup matters. setupData must be loaded before initPrinter and before the API
     * interface, which both read it. The channels must exist before startForeground posts on
     * CHANNEL_ID. The ringtone that setAlert plays is loaded last. START_STICKY asks the system to
     * restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("AMPrintService", "onStartCommand called with intent: " + intent);
        if (!started) {
            // The is_taxi resource chooses which hardware is used: only taxi interfaces or only
            // reader interfaces are built, never both.
            if (getString(R.string.is_taxi).equals("true")) {
                buildTaxiInterfaces();
            } else {
                buildReaderInterfaces();
            }
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off so orders keep
            // arriving. onDestroy releases it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OblaFenPrint::BackgroundWakeLock");
            wakeLock.acquire();
            setupData = SetupData.load(this);
            initPrinter();
            // Any courier activity asks the API to check its ping cycle.
            amCourierInterface = new AMCourierInterface() {
                @Override
                public void onActivity() {
                    if (amApiInterface != null) {
                        amApiInterface.checkPingCycle();
                    }
                }
            };
            amApiInterface = new AMApiInterface(this, setupData) {
                @Override
                public void onStatusChanged(ApiStatus status) {
                    updateStatus(null);
                }

                @Override
                public void onStatusChanged(ApiStatus status, String error) {
                    updateStatus(error);
                }

                @Override
                public void onOrder(String orderId, String givenFile, String clientLocation, HashMap<String, String> enterpriseLocations, String orderNumber, String date, String clientName, String address, HashSet<String> activeFlags, OrderProcessCommand orderProcessCommand) {
                    // Every incoming order is written to history first, including orders that the
                    // auto-skip check below completes at once.
                    addOrderToHistory(orderId, givenFile, clientLocation, enterpriseLocations, orderNumber, date, clientName, address);
                    // Check auto skip
                    if (setupData != null && setupData.getFlagConfigurations() != null) {
                        // If any configured AUTO_SKIP flag key is among the order's active flags,
                        // the order is reported done without a print or a prompt. For example, a
                        // configuration with key "paid" set to AUTO_SKIP and an order with flags
                        // {"paid"} returns right away.
                        for (FlagConfiguration flagConfiguration : setupData.getFlagConfigurations()) {
                            if (flagConfiguration.getFlagAction() != null && flagConfiguration.getFlagAction().equals(FlagConfiguration.FlagAction.AUTO_SKIP)) {
                                if (activeFlags.contains(flagConfiguration.getFlagKey())) {
                                    System.out.println("##### Process order done!");
                                    orderProcessCommand.onSuccess();
                                    return;
                                }
                            }
                        }
                    }
                    // A live order resets the history cursor to the newest entry, blocks history
                    // work until this order ends, and closes any prompt on screen. suppressHistory
                    // turns false again only when this order's handling succeeds.
                    curHistoryIdx = 0;
                    suppressHistory = true;
                    clearPrompt();
                    handleOrder(getActivity(), orderId, givenFile, clientLocation, enterpriseLocations, false, new OrderProcessCommand() {
                        @Override
                        public void onSuccess() {
                            suppressHistory = false;
                            System.out.println("##### Process order done!");
                            orderProcessCommand.onSuccess();
                        }
                    });
                }

                @Override
                public void onScript(String script) {
                    handlePosScript(script);
                }

                @Override
                public void onOrderUpdate(String orderId) {
                    handlePromptUpdate(orderId);
                }

                @Override
                public void onOrderAcceptRequest(String orderId, String flag, String userGroup) {
                    // Only courier builds act on accept requests.
                    if (getString(R.string.is_courier).equals("true")) {
                        AcceptOrderRequest request = new AcceptOrderRequest();
                        request.orderId = orderId;
                        request.flag = flag;
                        request.userGroup = userGroup;
                        // A request already queued is ignored. A refused one is ignored until its
                        // expiry time has passed: refused at time t, it is dropped at t + 100000
                        // and queued again at t + 300001.
                        if (!orderAcceptRequestMap.containsKey(request.getMapId())) {
                            if (!orderAcceptRequestIgnoreMap.containsKey(request.getMapId()) || orderAcceptRequestIgnoreMap.get(request.getMapId()) < System.currentTimeMillis()) {
                                orderAcceptRequests.add(request);
                                orderAcceptRequestMap.put(request.getMapId(), request);
                                handleOrderAcceptRequest();
                            }
                        }
                    }
                }

                @Override
                public void onOrderAcceptCancel(String orderId, String flag, String userGroup) {
                    // Removes the matching queued request if there is one, then refreshes the UI
                    // or notification either way.
                    if (getString(R.string.is_courier).equals("true")) {
                        AcceptOrderRequest request = new AcceptOrderRequest();
                        request.orderId = orderId;
                        request.flag = flag;
                        request.userGroup = userGroup;
                        if (orderAcceptRequestMap.containsKey(request.getMapId())) {
                            orderAcceptRequests.remove(orderAcceptRequestMap.get(request.getMapId()));
                            orderAcceptRequestMap.remove(request.getMapId());
                        }
                        handleOrderAcceptRequest();
                    }
                }

                @Override
                public void onPausedChanged() {
                    if (appStatusCommand != null) {
                        appStatusCommand.onPausedChanged();
                    }
                }
            };
            // The channels must exist before startForeground posts on CHANNEL_ID.
            createNotificationChannel();
            Notification notification = getForegroundNotification();
            startForeground(NOTIFICATION_ID,  notification);
            started = true;
            amApiInterface.startService();
            updateStatus(null);
            // The alert sound is a raw resource of this package, addressed by an android.resource
            // URI.
            Uri alertSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), alertSound);
        }
        return START_STICKY;
    }

    /**
     * Keeps the UI or notification in step with the queue. With requests pending, the bound UI is
     * told, or a notification under the accept-request id is posted when no UI is bound. With none
     * pending, the UI is told to cancel and that notification is removed. hasOrderAcceptRequests
     * reports none when the app is not connected, so updateStatus also clears the notification on
     * disconnect.
     */
    private void handleOrderAcceptRequest() {
        if (getString(R.string.is_courier).equals("true")) {
            if (hasOrderAcceptRequests()) {
                if (appStatusCommand != null) {
                    appStatusCommand.onOrderAcceptRequest();
                } else {
                    handleAlertMessage(AlertType.ORDER_ACCEPT_REQUEST);
                }
            } else {
                if (appStatusCommand != null) {
                    appStatusCommand.onOrderAcceptCancel();
                }
                removeNotification(AlertType.ORDER_ACCEPT_REQUEST);
            }
        }
    }

    /**
     * Takes the oldest queued request and raises its flag for the configured user. On success
     * every other queued request is discarded, since one order has been accepted. When the queue
     * is empty, the caller gets code -1 and the display is refreshed.
     */
    private void doAcceptOrderAcceptRequest(ActionCompleteCommand actionCompleteCommand) {
        if (hasOrderAcceptRequests()) {
            AcceptOrderRequest request = orderAcceptRequests.remove(0);
            orderAcceptRequestMap.remove(request.getMapId());
            amApiInterface.activateFlag(request.flag, request.orderId, setupData.getUsername(), request.userGroup, true, new ActionCompleteCommand() {
                @Override
                public void onSuccess() {
                    orderAcceptRequests.clear();
                    orderAcceptRequestMap.clear();
                    handleOrderAcceptRequest();
                    actionCompleteCommand.onSuccess();
                }

                @Override
                public void onError(String error, int code) {
                    // On code 0 the request is put back, otherwise the next request is tried
                    if (code == 0) {
                        // Re-added at the tail, so if other requests are queued the next accept
                        // tries them first.
                        orderAcceptRequests.add(request);
                        orderAcceptRequestMap.put(request.getMapId(), request);
                        handleOrderAcceptRequest();
                        actionCompleteCommand.onError("Error occurred acepting order. Try again.", 0);
                    } else {
                        doAcceptOrderAcceptRequest(actionCompleteCommand);
                    }
                }
            });
        } else {
            actionCompleteCommand.onError("No more orders to accept", -1);
            handleOrderAcceptRequest();
        }
    }

    /**
     * Tries every reader type and keeps only those whose initialize returns true. An exception is
     * logged per type, so one failing reader does not stop the others. Each reader's values and
     * details go to the UI tagged with the type name.
     */
    private void buildReaderInterfaces() {
        for (ReaderInterface.ReaderTypes readerType : ReaderInterface.ReaderTypes.values()) {
            ReaderInterface readerInterface = null;
            switch (readerType) {
                case X64UHFTab:
                    readerInterface = new X64UHFTabReaderInterface() {
                        @Override
                        public void onValue(String value) {
                            notifyReaderValue(readerType.name(), value);
                        }

                        @Override
                        public void onReaderDetails(String details) {
                            notifyReaderDetails(readerType.name(), details);
                        }
                    };
                    break;
                case X64XTouchOptical:
                    readerInterface = new X64XTouchOpticalReaderInterface() {
                        @Override
                        public void onValue(String value) {
                            notifyReaderValue(readerType.name(), value);
                        }

                        @Override
                        public void onReaderDetails(String details) {
                            notifyReaderDetails(readerType.name(), details);
                        }
                    };
                    break;
            }
            try {
                if (readerInterface.initialize(this)) {
                    readerInterfaces.add(readerInterface);
                }
            } catch (Exception ex) {
                Log.e("AMPrintService","Error initializing reader: " + readerType.name(),ex);
            }
        }
    }

    /**
     * Builds taxi interfaces the same way as readers. Only their values reach the UI; details are
     * ignored.
     */
    private void buildTaxiInterfaces() {
        for (TaxiInterface.TaxiTypes taxiType : TaxiInterface.TaxiTypes.values()) {
            TaxiInterface taxiInterface = null;
            switch (taxiType) {
                case SmartTD:
                    taxiInterface = new SmartTDTaxiInterface() {
                        @Override
                        public void onTaxiValue(String value) {
                            notifyTaxiValue(taxiType.name(), value);
                        }

                        @Override
                        public void onTaxiDetails(String details) {

                        }
                    };
                    break;
            }
            try {
                if (taxiInterface.initialize(this)) {
                    taxiInterfaces.add(taxiInterface);
                }
            } catch (Exception ex) {
                Log.e("AMPrintService","Error initializing reader: " + taxiType.name(),ex);
            }
        }
    }

    private void stopReaderInterfaces() {
        for (ReaderInterface readerInterface : readerInterfaces) {
            readerInterface.stop();
        }
    }

    private void stopTaxiInterfaces() {
        for (TaxiInterface taxiInterface : taxiInterfaces) {
            taxiInterface.stop();
        }
    }

    /**
     * Runs when the server reports a change to an order. It acts only if that order is the one
     * prompted and a UI is bound. It asks the UI whether it is busy: if so, it checks again after
     * 500 ms; once the UI is free, it fetches the order's current flags and redraws the prompt.
     * Cancelling the old timer first keeps polls from piling up.
     */
    private void handlePromptUpdate(String orderId) {
        if (appStatusCommand != null) {
            if (currentPromptOrder != null && currentPromptOrder.equals(orderId)) {
                if (promptUpdateTimer != null) {
                    promptUpdateTimer.cancel();
                    promptUpdateTimer = null;
                }
                // The first callback is the UI's "busy, try later" path; the second is its "ready"
                // path.
                appStatusCommand.isPromptWaiting(new OrderProcessCommand() {
                    @Override
                    public void onSuccess() {
                        promptUpdateTimer = new Timer();
                        promptUpdateTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                promptUpdateTimer = null;
                                handlePromptUpdate(orderId);
                            }
                        }, PROMPT_WORKING_WAIT);
                    }
                }, new OrderProcessCommand() {
                    @Override
                    public void onSuccess() {
                        // Checked again because the prompt may have been closed or replaced during
                        // the wait.
                        if (appStatusCommand != null && currentPromptOrder != null && currentPromptOrder.equals(orderId)) {
                            appStatusCommand.onPromptWait(true);
                            HashMap<String, HashSet<String>> activeFlags = new HashMap<>();
                            HashSet<String> orders = new HashSet<>();
                            orders.add(orderId);
                            System.out.println("############ " + orderId + " ############");
                            amApiInterface.getActiveFlags(orders, activeFlags, new ActionCompleteCommand() {
                                @Override
                                public void onSuccess() {
                                    currentPromptWorking = false;
                                    // An order missing from the result gets an empty set, so the
                                    // prompt shows no active flags.
                                    currentPromptActiveFlags = activeFlags.get(orderId);
                                    if (currentPromptActiveFlags == null) {
                                        currentPromptActiveFlags = new HashSet<>();
                                    }
                                    System.out.println("############ " + currentPromptActiveFlags + " ############");
                                    promptOrder(currentPromptOrderDetailsImages, currentPromptOrderDetailsText, currentPromptOrder, currentPromptGivenFile, currentPromptClientLocation, currentPromptEnterpriseLocations, currentPromptActiveFlags, currentPromptIsHistory, currentPromptProcessCommand);
                                    if (appStatusCommand != null) {
                                        appStatusCommand.onPromptWait(false);
                                    }
                                }

                                @Override
                                public void onError(String error, int code) {
                                    if (appStatusCommand != null) {
                                        appStatusCommand.onPromptWait(false);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Each resource is released in its own try block, so one failure does not skip the rest. The
     * alert, readers and taxi interfaces are stopped after the timers.
     */
    @Override
    public void onDestroy() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (amApiInterface != null) {
                amApiInterface.stopService(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (firebaseTokenTimer != null) {
                firebaseTokenTimer.cancel();
            }
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (ringtoneTimer != null) {
                ringtoneTimer.cancel();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (promptUpdateTimer != null) {
                promptUpdateTimer.cancel();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setAlert(false);
        stopReaderInterfaces();
        stopTaxiInterfaces();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Binder for clients in the same process; getService returns the running instance with no
     * inter-process marshalling.
     */
    class LocalBinder extends Binder {
        AMPrintService getService() {
            return AMPrintService.this;
        }
    }

    /**
     * Reads the stored JSON list, appends a line, trims and writes it back. Optional fields are
     * set only when non-null and non-empty. When an append makes 51 entries, index 0, the oldest,
     * is removed, so 50 remain. commit writes synchronously.
     */
    private void addOrderToHistory(String orderId, String givenFile, String clientLocation, HashMap<String, String> enterpriseLocations, String orderNumber, String date, String clientName, String address) {
        List<HistoryLine> history = getHistoryList();
        HistoryLine historyLine = new HistoryLine();
        historyLine.setOrderId(orderId);
        if (clientLocation != null && !clientLocation.isEmpty()) {
            historyLine.setClientLocation(clientLocation);
        }
        if (givenFile != null && !givenFile.isEmpty()) {
            historyLine.setGivenFile(givenFile);
        }
        if (enterpriseLocations != null && !enterpriseLocations.isEmpty()) {
            historyLine.setEnterpriseLocations(enterpriseLocations);
        }
        if (orderNumber != null && !orderNumber.isEmpty()) {
            historyLine.setOrderNumber(orderNumber);
        }
        if (date != null && !date.isEmpty()) {
            historyLine.setDate(date);
        }
        if (clientName != null && !clientName.isEmpty()) {
            historyLine.setClientName(clientName);
        }
        if (address != null && !address.isEmpty()) {
            historyLine.setAddress(address);
        }
        history.add(historyLine);
        if (history.size() > MAX_HISTORY_LINE_SIZE) {
            history.remove(0);
        }
        Gson gson = new Gson();
        SharedPreferences mySPrefs = getSharedPreferences(HISTORY_PREF, AMPrintService.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySPrefs.edit();
        editor.putString(HISTORY_LINES_NAME,gson.toJson(history));
        // The lock covers only the commit; the read and edit above run outside it.
        synchronized (this) {
            editor.commit();
        }
    }

    /**
     * Stored oldest first, newest last. When nothing is stored, the default "[]" gives an empty
     * list.
     */
    private List<HistoryLine> getHistoryList() {
        Gson gson = new Gson();
        SharedPreferences mySPrefs = getSharedPreferences(HISTORY_PREF, AMPrintService.MODE_PRIVATE);
        TypeToken<List<HistoryLine>> lineType = new TypeToken<List<HistoryLine>>() {};
        return gson.fromJson(mySPrefs.getString(HISTORY_LINES_NAME, "[]"), lineType.getType());
    }

    /**
     * Needs setupData loaded. The printer comes from the configured type and its settings. Until
     * setup is done it stays null, and handleOrder then reports each order done without printing.
     */
    void initPrinter() {
        if (setupData.isSetupDone()) {
            printerInterface = setupData.getPrinterType().getInstance(this,setupData.getPrinterConfigurations());
            printerInterface.initPrinter(this);
        } else {
            printerInterface = null;
        }
    }

    /**
     * Starts with the full retry budget.
     */
    private void handleOrder(Activity activity, String orderId, String givenFile, String clientLocation, HashMap<String, String> enterpriseLocations, boolean isHistory, OrderProcessCommand orderProcessCommand) {
        handleOrder(activity, orderId, givenFile, clientLocation, enterpriseLocations, PRINT_RETRIES, isHistory, orderProcessCommand);
    }

    /**
     * Shows the wait indicator, starts the 60-second timeout and asks AMOrderDetailsHelper for
     * bitmap or text details, following the printer's preferred format. The callback then prints
     * at once, or fetches flags and prompts. A failure retries with one fewer attempt left; with
     * none left, it records an order action error. History calls are dropped while a live order
     * runs.
     */
    private void handleOrder(Activity activity, String orderId, String givenFile, String clientLocation, HashMap<String, String> enterpriseLocations, int errors, boolean isHistory, OrderProcessCommand orderProcessCommand) {
        // Do nothing if history suppressed, but end the wait that opening it began
        if (isHistory && suppressHistory) {
            if (appStatusCommand != null) {
                appStatusCommand.onWait(false);
            }
            return;
        }
        // With no printer configured, the order is reported done at once.
        if (printerInterface != null) {
            try {
                if (appStatusCommand != null) {
                    appStatusCommand.onWait(true);
                    // The alert starts here only for live automatic prints. In the prompt path,
                    // promptOrder starts its own alert.
                    if (setupData.getOrderHandlingType().equals(SetupData.OrderHandlingType.PRINT_AUTOMATICALLY) && !isHistory && !printerInterface.isForcePrompt()) {
                        setAlert(true);
                    }
                }
            } catch (Exception ex) {
                Log.i("AMPrintService", "Set wait and notification sound: " + ex.getMessage());
            }
            OrderDetailsCallback orderDetailsCallback = new OrderDetailsCallback() {
                @Override
                public void onOrderDetailsReady(List<Bitmap> images) {
                    // Details arrived, so the timeout for fetching them is no longer needed.
                    stopTimeoutCounter();
                    // Do nothing if history suppressed
                    if (isHistory && suppressHistory) {
                        return;
                    }
                    try {
                        if (appStatusCommand != null) {
                            appStatusCommand.onPrintImageGenerated(images);
                        }
                    } catch (Exception ex) {
                        Log.i("AMPrintService", ex.getMessage());
                    }
                    // Prints without a prompt when the mode is PRINT_AUTOMATICALLY, or when
                    // rise-flags is explicitly false; null does not count as false. It also needs
                    // a live order and a printer that does not force a prompt. So a prompting
                    // setup with rise-flags false still prints directly.
                    if ((setupData.getOrderHandlingType().equals(SetupData.OrderHandlingType.PRINT_AUTOMATICALLY) || (setupData.isRiseFlags() != null && !setupData.isRiseFlags())) && !isHistory && !printerInterface.isForcePrompt()) {
                        try {
                            if (appStatusCommand != null) {
                                appStatusCommand.onWait(false);
                            }
                        } catch (Exception ex) {
                            Log.i("AMPrintService", ex.getMessage());
                        }
                        // A new 60-second timeout covers the print. If it fires, it goes through
                        // onOrderDetailsError, which counts as one failed attempt and may run the
                        // whole order again.
                        startTimeoutCounter(new OrderProcessCommand() {
                            @Override
                            public void onSuccess() {
                                onOrderDetailsError("Timeout", -1);
                            }
                        });
                        printOrder(getActivity(), images, null, orderId, givenFile, clientLocation, enterpriseLocations, isHistory, new OrderProcessCommand() {
                            @Override
                            public void onSuccess() {
                                stopTimeoutCounter();
                                orderProcessCommand.onSuccess();
                            }
                        });
                    } else {
                        // Prompt path: fetch this order's flags. Success and failure both end in
                        // promptOrder, failure with an empty flag set, so the order is shown
                        // either way.
                        HashMap<String, HashSet<String>> activeFlags = new HashMap<>();
                        ActionCompleteCommand getFlagsCommand = new ActionCompleteCommand() {
                            @Override
                            public void onSuccess() {
                                try {
                                    if (appStatusCommand != null) {
                                        appStatusCommand.onWait(false);
                                    }
                                } catch (Exception ex) {
                                    Log.i("AMPrintService", ex.getMessage());
                                }
                                HashSet<String> flags = new HashSet<String>();
                                if (activeFlags.containsKey(orderId)) {
                                    flags = activeFlags.get(orderId);
                                }
                                promptOrder(images, null, orderId, givenFile, clientLocation, enterpriseLocations, flags, isHistory, orderProcessCommand);
                            }

                            @Override
                            public void onError(String error, int code) {
                                try {
                                    if (appStatusCommand != null) {
                                        appStatusCommand.onWait(false);
                                    }
                                } catch (Exception ex) {
                                    Log.i("AMPrintService", ex.getMessage());
                                }
                                promptOrder(images, null,orderId, givenFile, clientLocation, enterpriseLocations, new HashSet<>(), isHistory, orderProcessCommand);
                            }
                        };
                        // A synchronous throw from the flag request goes to the same error handler
                        // as an asynchronous failure.
                        try {
                            HashSet<String> orders = new HashSet<>();
                            orders.add(orderId);
                            amApiInterface.getActiveFlags(orders, activeFlags, getFlagsCommand);
                        } catch (Exception ex) {
                            getFlagsCommand.onError("Unknown error obtaining flag status", -1);
                        }
                    }
                }

                // Text variant of the callback: same decisions as the bitmap version, with the
                // details string passed on and null images.
                @Override
                public void onOrderDetailsReady(String details) {
                    stopTimeoutCounter();
                    // Do nothing if history suppressed
                    if (isHistory && suppressHistory) {
                        return;
                    }
                    if ((setupData.getOrderHandlingType().equals(SetupData.OrderHandlingType.PRINT_AUTOMATICALLY) || (setupData.isRiseFlags() != null && !setupData.isRiseFlags())) && !isHistory && !printerInterface.isForcePrompt()) {
                        try {
                            if (appStatusCommand != null) {
                                appStatusCommand.onWait(false);
                            }
                        } catch (Exception ex) {
                            Log.i("AMPrintService", ex.getMessage());
                        }
                        startTimeoutCounter(new OrderProcessCommand() {
                            @Override
                            public void onSuccess() {
                                onOrderDetailsError("Timeout", -1);
                            }
                        });
                        printOrder(getActivity(), null, details, orderId, givenFile, clientLocation, enterpriseLocations, isHistory, new OrderProcessCommand() {
                            @Override
                            public void onSuccess() {
                                stopTimeoutCounter();
                                orderProcessCommand.onSuccess();
                            }
                        });
                    } else {
                        // Same flag fetch as the bitmap path, ending in a text prompt.
                        HashMap<String, HashSet<String>> activeFlags = new HashMap<>();
                        ActionCompleteCommand getFlagsCommand = new ActionCompleteCommand() {
                            @Override
                            public void onSuccess() {
                                try {
                                    if (appStatusCommand != null) {
                                        appStatusCommand.onWait(false);
                                    }
                                } catch (Exception ex) {
                                    Log.i("AMPrintService", ex.getMessage());
                                }
                                HashSet<String> flags = new HashSet<String>();
                                if (activeFlags.containsKey(orderId)) {
                                    flags = activeFlags.get(orderId);
                                }
                                promptOrder(null,details, orderId, givenFile, clientLocation, enterpriseLocations, flags, isHistory, orderProcessCommand);
                            }

                            @Override
                            public void onError(String error, int code) {
                                try {
                                    if (appStatusCommand != null) {
                                        appStatusCommand.onWait(false);
                                    }
                                } catch (Exception ex) {
                                    Log.i("AMPrintService", ex.getMessage());
                                }
                                promptOrder(null,details, orderId, givenFile, clientLocation, enterpriseLocations, new HashSet<>(), isHistory, orderProcessCommand);
                            }
                        };
                        try {
                            HashSet<String> orders = new HashSet<>();
                            orders.add(orderId);
                            amApiInterface.getActiveFlags(orders, activeFlags, getFlagsCommand);
                        } catch (Exception ex) {
                            getFlagsCommand.onError("Unknown error obtaining flag status", -1);
                        }
                    }
                }

                // Covers fetch failures, timeouts and synchronous exceptions.
                @Override
                public void onOrderDetailsError(String error, int code) {
                    stopTimeoutCounter();
                    // Do nothing if history suppressed
                    if (isHistory && suppressHistory) {
                        return;
                    }
                    // Retry with one fewer attempt. Starting from 3, the counter goes 3, 2, 1, 0,
                    // so four fetches are tried before giving up.
                    if (errors > 0) {
                        handleOrder(getActivity(), orderId, givenFile, clientLocation, enterpriseLocations, errors - 1, isHistory, orderProcessCommand);
                    } else {
                        try {
                            if (appStatusCommand != null) {
                                appStatusCommand.onWait(false);
                            }
                        } catch (Exception ex) {
                            Log.i("AMPrintService", "Set wait and notification sound: " + ex.getMessage());
                        }
                        // The error type follows the mode: PRINT_ERROR where the order would have
                        // printed automatically, ORDER_PROMPT_ERROR where it would have been
                        // prompted.
                        if (setupData.getOrderHandlingType().equals(SetupData.OrderHandlingType.PRINT_AUTOMATICALLY) && !isHistory && !printerInterface.isForcePrompt()) {
                            handleOrderActionError(AlertType.PRINT_ERROR, orderId, givenFile, clientLocation, enterpriseLocations, isHistory, orderProcessCommand);
                        } else {
                            handleOrderActionError(AlertType.ORDER_PROMPT_ERROR, orderId, givenFile, clientLocation, enterpriseLocations, isHistory, orderProcessCommand);
                        }
                    }
                }
            };
            try {
                // The timeout starts before the request is made. If it fires after 60 seconds, it
                // reports "Timeout" with code -1 as a failed attempt.
                startTimeoutCounter(new OrderProcessCommand() {
                    @Override
                    public void onSuccess() {
                        orderDetailsCallback.onOrderDetailsError("Timeout",-1);
                    }
                });
                // The bitmap width comes from BITMAP_SIZE, or 1200 when unset; the text width
                // comes from NUM_OF_CHAR_COLS, or 64 when unset. A non-numeric value throws
                // NumberFormatException, which the catch below turns into a failed attempt.
                if (printerInterface.getPreferredSupportedFormat().equals(PrinterInterface.SupportedFormat.BITMAP)) {
                    AMOrderDetailsHelper.getHtmlOrderDetails(this, amApiInterface.getEnterpriseId(), orderId, getPos(), givenFile, setupData.getPrinterConfigurations().containsKey(PrinterInterface.ConfigurationParams.BITMAP_SIZE.name()) ? Integer.parseInt(Objects.requireNonNull(setupData.getPrinterConfigurations().get(PrinterInterface.ConfigurationParams.BITMAP_SIZE.name()))) : 1200, orderDetailsCallback);
                } else {
                    AMOrderDetailsHelper.getTextOrderDetails(this, amApiInterface.getEnterpriseId(), orderId, getPos(), setupData.getPrinterConfigurations().containsKey((PrinterInterface.ConfigurationParams.NUM_OF_CHAR_COLS.name())) ? Integer.parseInt(Objects.requireNonNull(setupData.getPrinterConfigurations().get(PrinterInterface.ConfigurationParams.NUM_OF_CHAR_COLS.name()))) : 64, orderDetailsCallback);
                }
            } catch (Exception ex) {
                // A synchronous failure to start the request counts as one failed attempt.
                orderDetailsCallback.onOrderDetailsError("An error occurred", -1);
            }
        } else {
            orderProcessCommand.onSuccess();
        }
    }

    /**
     * Cancels any earlier timeout, so only the latest one can fire. The command runs on the
     * Timer's own thread after 60 seconds.
     */
    private void startTimeoutCounter(OrderProcessCommand timeoutCommand) {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (timeoutCommand != null) {
                    timeoutCommand.onSuccess();
                }
            }
        }, ORDER_HANDLING_HARD_TIMEOUT);
    }

    /**
     * Cancels without clearing the field. Timer.cancel may be called again later without harm.
     */
    private void stopTimeoutCounter() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    /**
     * Saves everything retryPrint and skipPrint need to resume this order, then shows the error in
     * the UI or posts an alert notification with sound. Only one failure is remembered; a later
     * one replaces it.
     */
    public void handleOrderActionError(AlertType alertType, String orderId, String givenFile, String clientLocation, HashMap<String, String> enterpriseLocations, boolean isHistory, OrderProcessCommand orderProcessCommand) {
        currentOrderActionError = alertType;
        currentOrderActionCommand = orderProcessCommand;
        currentOrderActionId = orderId;
        currentOrderActionGivenFile = givenFile;
        currentOrderActionClientLocation = clientLocation;
        currentOrderActionEnterpriseLocations = enterpriseLocations;
        currentOrderActionIsHistory = isHistory;
        if (appStatusCommand != null) {
            appStatusCommand.onOrderActionError(alertType);
        } else {
            handleAlertMessage(alertType);
        }
    }

    /**
     * Opens or refreshes the one prompt. The first call captures the order's state and, for a live
     * order with a UI bound, starts the alert. With a prompt already held, only the flag set is
     * replaced and the other held fields stay. It then builds the flag buttons and history
     * navigation for the UI; with no UI bound, it posts an ORDER_PROMPT notification.
     */
    private void promptOrder(List<Bitmap> images,String details, String orderId, String givenFile, String clientLocation, HashMap<String, String> enterpriseLocations, HashSet<String> activeFlags, boolean isHistory, OrderProcessCommand orderProcessCommand) {
        // Do nothing if history suppressed
        if (isHistory && suppressHistory) {
            return;
        }
        if (orderId == null) {
            return;
        }
        if (currentPromptOrder == null) {
            currentPromptOrder = orderId;
            currentPromptGivenFile = givenFile;
            currentPromptClientLocation = clientLocation;
            currentPromptEnterpriseLocations = enterpriseLocations;
            currentPromptIsHistory = isHistory;
            currentPromptActiveFlags = activeFlags;
            currentPromptProcessCommand = orderProcessCommand;
            currentPromptOrderDetailsImages = images;
            currentPromptOrderDetailsText = details;
            currentPromptWorking = false;
            if (appStatusCommand != null && !isHistory) {
                setAlert(true);
            }
        } else {
            currentPromptActiveFlags = activeFlags;
        }
        if (appStatusCommand != null) {
            // The list is copied so that replacing its contents below leaves the saved
            // configuration untouched.
            List<FlagConfiguration> flags = new ArrayList<>(setupData.getFlagConfigurations());
            // In automatic mode the prompt, reached only for history or a forced prompt, shows one
            // system flag. A bypass printer gets "skip"; any other printer gets "print", which
            // prints and then closes the prompt.
            if (setupData.getOrderHandlingType().equals(SetupData.OrderHandlingType.PRINT_AUTOMATICALLY)) {
                FlagConfiguration fc = new FlagConfiguration();
                if (printerInterface.isBypass()) {
                    fc.setFlagKey("skip");
                    fc.setFlagAction(FlagConfiguration.FlagAction.SKIP);
                    fc.setFlagName(getString(R.string.flag_action_skip));
                    fc.setSystem(true);
                } else {
                    fc.setFlagKey("print");
                    fc.setFlagAction(FlagConfiguration.FlagAction.PRINT_AND_SKIP);
                    fc.setFlagName(getString(R.string.flag_action_print));
                    fc.setSystem(true);
                }
                flags.clear();
                flags.add(fc);
            }
            // "Previous" moves one step older (index + 1) and "next" one step newer (index - 1).
            // Each closes the current prompt and loads that entry. All three commands do nothing
            // while a live order runs.
            HistoryCommand previousCommand = new HistoryCommand() {
                @Override
                public void execute() {
                    if (suppressHistory) {
                        return;
                    }
                    curHistoryIdx++;
                    clearPrompt();
                    promptFromHistory();
                }
            };
            HistoryCommand nextCommand = new HistoryCommand() {
                @Override
                public void execute() {
                    if (suppressHistory) {
                        return;
                    }
                    curHistoryIdx--;
                    clearPrompt();
                    promptFromHistory();
                }
            };
            HistoryCommand resetCommand = new HistoryCommand() {
                @Override
                public void execute() {
                    if (suppressHistory) {
                        return;
                    }
                    curHistoryIdx = 0;
                    clearPrompt();
                }
            };
            // The UI receives currentPromptWorking as disableButtons. Previous and next are
            // offered only for history prompts that have such an entry; reset is offered for every
            // history prompt.
            appStatusCommand.onOrderReceivedPrompt(images,details, flags, currentPromptActiveFlags, currentPromptWorking, clientLocation, enterpriseLocations, new ActivateFlagCommand() {
                @Override
                public void activateFlag(Activity activity, String flag, boolean activate) {
                    // Do nothing if history suppressed
                    if (isHistory && suppressHistory) {
                        return;
                    }
                    // Marks the prompt busy, so any redraw before the action ends disables the
                    // buttons.
                    currentPromptWorking = true;
                    FlagConfiguration.FlagAction flagActionToHandle = FlagConfiguration.FlagAction.NO_ACTION;
                    // Turning a flag off always means NO_ACTION. Turning one on uses the action of
                    // the first configured flag with the same key.
                    if (activate) {
                        for (FlagConfiguration flagConfiguration : flags) {
                            if (flagConfiguration.getFlagKey().equals(flag)) {
                                flagActionToHandle = flagConfiguration.getFlagAction();
                                break;
                            }
                        }
                    }
                    final FlagConfiguration.FlagAction flagAction = flagActionToHandle;
                    // Outside automatic mode, the flag is set on the server first and the action
                    // runs only after that succeeds. In automatic mode the system flag exists only
                    // here, so the action runs at once.
                    if (!setupData.getOrderHandlingType().equals(SetupData.OrderHandlingType.PRINT_AUTOMATICALLY)) {
                        amApiInterface.activateFlag(flag, orderId, null, null, activate, new ActionCompleteCommand() {
                            @Override
                            public void onSuccess() {
                                // A null flag set means the prompt was cleared in the meantime, so
                                // the result is dropped.
                                if (currentPromptActiveFlags != null) {
                                    // Do nothing if history suppressed
                                    if (isHistory && suppressHistory) {
                                        return;
                                    }
                                    if (activate) {
                                        currentPromptActiveFlags.add(flag);
                                    } else {
                                        currentPromptActiveFlags.remove(flag);
                                    }
                                    doFlagAction(activity, flagAction);
                                }
                            }

                            @Override
                            public void onError(String error, int code) {
                                // Do nothing if history suppressed
                                if (isHistory && suppressHistory) {
                                    return;
                                }
                                if (appStatusCommand != null) {
                                    // The UI gets a retry command that runs the action again
                                    // without sending the flag again.
                                    appStatusCommand.onOrderReceivedPromptError(AlertType.FLAG_ACTIVATION_ERROR, () -> doFlagAction(activity, flagAction));
                                } else {
                                    handleAlertMessage(AlertType.FLAG_ACTIVATION_ERROR);
                                }
                            }
                        });
                    } else {
                        doFlagAction(activity, flagAction);
                    }
                }

                // NO_ACTION and PRINT redraw the prompt and keep it open, PRINT doing so after
                // printing. SKIP closes the prompt and reports the order done. PRINT_AND_SKIP
                // prints first and then does the same. Print failures are handled by printOrder's
                // retries and error path, not here.
                private void doFlagAction(Activity doFlagActionActivity, FlagConfiguration.FlagAction flagAction) {
                    // Do nothing if history suppressed
                    if (isHistory && suppressHistory) {
                        return;
                    }
                    // A flag configured with no action is treated as NO_ACTION.
                    if (flagAction == null) {
                        flagAction = FlagConfiguration.FlagAction.NO_ACTION;
                    }
                    System.out.println("Flag action: " + flagAction);
                    switch (flagAction) {
                        case NO_ACTION:
                            currentPromptWorking = false;
                            promptOrder(currentPromptOrderDetailsImages,currentPromptOrderDetailsText, currentPromptOrder, currentPromptGivenFile, currentPromptClientLocation, currentPromptEnterpriseLocations, currentPromptActiveFlags, currentPromptIsHistory, currentPromptProcessCommand);
                            break;
                        case PRINT:
                            printOrder(doFlagActionActivity, images,details, orderId, givenFile, clientLocation, enterpriseLocations, isHistory, () -> {
                                currentPromptWorking = false;
                                promptOrder(currentPromptOrderDetailsImages,currentPromptOrderDetailsText, currentPromptOrder, currentPromptGivenFile, currentPromptClientLocation, currentPromptEnterpriseLocations, currentPromptActiveFlags, currentPromptIsHistory, currentPromptProcessCommand);
                            });
                            break;
                        case SKIP:
                            clearPrompt();
                            orderProcessCommand.onSuccess();
                            break;
                        case PRINT_AND_SKIP:
                            printOrder(doFlagActionActivity, images,details, orderId, givenFile, clientLocation, enterpriseLocations, isHistory, () -> {
                                clearPrompt();
                                orderProcessCommand.onSuccess();
                            });
                            break;
                    }
                }
            }, isHistory && hasPreviousHistory() ? previousCommand : null, isHistory && hasNextHistory() ? nextCommand : null, isHistory ? resetCommand : null);
        } else {
            handleAlertMessage(AlertType.ORDER_PROMPT);
        }
    }

    /**
     * Tells the UI the prompt is finished and drops the held order. The location fields and given
     * file are left in place, since the next prompt overwrites them when it captures a new order.
     */
    private void clearPrompt() {
        if (appStatusCommand != null) {
            appStatusCommand.onOrderReceivedPromptDone();
        }
        currentPromptOrder = null;
        currentPromptIsHistory = false;
        currentPromptActiveFlags = null;
        currentPromptProcessCommand = null;
        currentPromptOrderDetailsImages = null;
        currentPromptOrderDetailsText = null;
        currentPromptWorking = false;
    }

    /**
     * Starts with the full retry budget.
     */
    private void printOrder(Activity activity, List<Bitmap> images,String details, String orderId, String givenFile, String clientLocation, HashMap<String, String> enterpriseLocations, boolean isHistory, OrderProcessCommand orderProcessCommand) {
        printOrder(activity, images,details, orderId, givenFile, clientLocation, enterpriseLocations, isHistory, PRINT_RETRIES, orderProcessCommand);
    }

    /**
     * Sends bitmaps when present, otherwise the text details. A failed print is retried while
     * attempts remain, and then becomes an order action error. A no-paper error skips the retries
     * and goes straight to the error. History prints are dropped while a live order runs.
     */
    private void printOrder(Activity activity, List<Bitmap> images, String details, String orderId, String givenFile, String clientLocation, HashMap<String, String> enterpriseLocations, boolean isHistory, int errors, OrderProcessCommand orderProcessCommand) {
        // Do nothing if history suppressed
        if (isHistory && suppressHistory) {
            return;
        }
        if (printerInterface != null) {
            PrinterInterface.PrintDoneHandler printDoneHandler = new PrinterInterface.PrintDoneHandler() {
                @Override
                public void onPrintDone() {
                    // Do nothing if history suppressed
                    if (isHistory && suppressHistory) {
                        return;
                    }
                    if (appStatusCommand != null) {
                        // On success the UI learns which order finished printing before the
                        // order's own callback runs.
                        appStatusCommand.onPrintFinished(orderId);
                    }
                    orderProcessCommand.onSuccess();
                }

                @Override
                public void onPrintError(AlertType printError) {
                    // Do nothing if history suppressed
                    if (isHistory && suppressHistory) {
                        return;
                    }
                    if (appStatusCommand != null) {
                        appStatusCommand.onPrintFinished("");
                    }
                    if (!printError.equals(AlertType.PRINT_ERROR_NO_PAPER)) {
                        if (errors > 0) {
                            printOrder(activity, images,details, orderId, givenFile, clientLocation, enterpriseLocations, isHistory, errors - 1, orderProcessCommand);
                        } else {
                            handleOrderActionError(printError, orderId, givenFile, clientLocation, enterpriseLocations, isHistory, orderProcessCommand);
                        }
                    } else {
                        handleOrderActionError(printError, orderId, givenFile, clientLocation, enterpriseLocations, isHistory, orderProcessCommand);
                    }
                }
            };
            try {
                if (images != null) {
                    printerInterface.print(activity, images, printDoneHandler);
                } else {
                    printerInterface.print(activity, details, printDoneHandler);
                }
            } catch (Exception ex) {
                Log.i("AMPrintService","Printing not successfull: " + ex.getMessage());
                // A synchronous exception from the printer counts as one failed PRINT_ERROR
                // attempt.
                printDoneHandler.onPrintError(AlertType.PRINT_ERROR);
            }
        }
    }

    /**
     * Posts a high-priority notification on the alert channel that opens MainActivity when tapped.
     * Its text is the alert message, formatted with the enterprise name when one is set and with
     * the app name otherwise. It is posted under the type's notification id, so alerts sharing an
     * id replace each other. The alert sound loop then starts.
     */
    private void handleAlertMessage(AlertType currentError) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
                .setSmallIcon(R.mipmap.notification_icon)
                .setContentIntent(resultPendingIntent)
                .setSound(notification)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setShowWhen(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                .setContentTitle(getString(R.string.app_name));
        if (setupData != null && setupData.getEnterpriseName() != null && !setupData.getEnterpriseName().isEmpty()) {
            builder.setContentText(currentError.getMessage(this,setupData.getEnterpriseName()));
        } else {
            builder.setContentText(currentError.getMessage(this));
        }
        getNotificationManager().notify(currentError.notificationId, builder.build());
        setAlert(true);
    }

    private void removeNotification(AlertType currentError) {
        getNotificationManager().cancel(currentError.notificationId);
    }

    private void setAlert(boolean alert) {
        setAlert(alert, true);
    }

    /**
     * Does nothing on POS or courier builds, or when alerts are turned off in a loaded setup.
     * Turning on does nothing if the loop already runs; otherwise it stops any sound, plays once
     * and, when okToStart is set, starts the repeat timer and tells the UI. In the shown callers
     * okToStart is always true. Turning off cancels the timer and stops the sound.
     */
    private void setAlert(boolean alert, boolean okToStart) {
        // No alert on POS or courier
        if (getString(R.string.is_pos).equals("true") || getString(R.string.is_courier).equals("true")) {
            return;
        }
        // Alert when there is no setup data or alerts are enabled
        if (setupData == null || setupData.isRiseAlert()) {
            if (alert) {
                if (isAlert()) {
                    return;
                }
                // Resets to a stopped state before the sound starts again.
                setAlert(false, okToStart);
                ringtone.play();
                if (okToStart) {
                    ringtoneTimer = new Timer();
                    // The first check runs after 500 ms, then every 500 ms, and replays the sound
                    // whenever it has stopped, so it loops until the alert is turned off.
                    ringtoneTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            if (!ringtone.isPlaying()) {
                                ringtone.play();
                            }
                        }
                    }, 500, 500);
                    if (appStatusCommand != null) {
                        appStatusCommand.onAlert();
                    }
                }
            } else {
                if (ringtoneTimer != null) {
                    ringtoneTimer.cancel();
                    ringtoneTimer = null;
                }
                ringtone.stop();
            }
        }
    }

    /**
     * The alert counts as active only while the repeat timer exists.
     */
    private boolean isAlert() {
        return ringtoneTimer != null;
    }

    /**
     * Creates both channels on every start. Android keeps the sound and importance of a channel
     * once it exists, so changes to those settings here do not reach existing installs.
     */
    private void createNotificationChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_default_channel), NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(serviceChannel);
        }
        NotificationChannel channel = new NotificationChannel(ALERT_CHANNEL_ID, getString(R.string.notification_alerts_channel), NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        channel.setSound(sound, attributes);
        channel.enableVibration(true);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private Notification getForegroundNotification() {
        return getNotificationBuilder().build();
    }

    /**
     * Chooses the status text from the current app status, with "disconnected" as the starting
     * value. Tapping the notification opens MainActivity.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        String notificationText = getString(R.string.status_disconnected);
        switch (getAppStatus()) {
            case UNCONFIGURED:
                notificationText = getString(R.string.status_unconfigured);
                break;
            case DISCONNECTED:
                notificationText = getString(R.string.status_disconnected);
                break;
            case CONNECTING:
                notificationText = getString(R.string.status_connecting);
                break;
            case CONNECTED:
                notificationText = getString(R.string.status_connected_simple);
                break;
            case RETRY_CONNECTION:
                notificationText = getString(R.string.status_retry_connection);
                break;
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.notification_icon)
                .setContentIntent(pendingIntent)
                .setShowWhen(false)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText);
    }

    /**
     * Posting again under NOTIFICATION_ID replaces the foreground notification's text in place.
     */
    private void updateForegroundNotification() {
        NotificationManager manager = getNotificationManager();
        if (manager != null) {
            Notification foregroundNotification = getForegroundNotification();
            manager.notify(NOTIFICATION_ID, foregroundNotification);
        }
    }

    /**
     * The system service is fetched once and cached.
     */
    private NotificationManager getNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    /**
     * Refreshes the foreground notification and then, on courier builds, follows the connection.
     * CONNECTED marks the courier online and starts token refresh; DISCONNECTED or UNCONFIGURED
     * marks it offline and stops refresh; CONNECTING and RETRY_CONNECTION change nothing. Last, it
     * tells the UI and syncs accept requests, each part guarded so a failure does not stop the
     * next.
     */
    private void updateStatus(String error) {
        updateForegroundNotification();
        try {
            if (getString(R.string.is_courier).equals("true")) {
                if (getAppStatus().equals(AppStatus.CONNECTED)) {
                    amCourierInterface.setCourierOnline(this, setupData.getUsername(), setupData.getEnterpriseId());
                    startFirebaseTokenRefresh();
                } else if (getAppStatus().equals(AppStatus.DISCONNECTED) || getAppStatus().equals(AppStatus.UNCONFIGURED)) {
                    amCourierInterface.setCourierOffline();
                    stopFirebaseTokenRefresh();
                }
            }
        } catch (Exception ex) {
            System.out.println("Error handling courier interface.");
        }
        try {
            if (appStatusCommand != null) {
                appStatusCommand.onAppStatusChanged(getAppStatus(), error);
            }
            handleOrderAcceptRequest();
        } catch (Exception ex) {
            // At this point, do nothing
            System.out.println("Error calling app status command.");
        }
    }

    /**
     * Runs only while the API is connected. It fetches the Firebase token and pushes it to the
     * courier interface. The next run is scheduled 45 minutes after a successful push, or 30
     * seconds after a failed fetch or push. Each schedule cancels the existing timer first, so
     * only one refresh is ever pending.
     */
    private void startFirebaseTokenRefresh() {
        stopFirebaseTokenRefresh();
        if (amApiInterface != null && amApiInterface.getStatus().equals(AMApiInterface.ApiStatus.CONNECTED)) {
            // Used as an output parameter that getFirebaseToken fills before calling onSuccess.
            StringBuilder token = new StringBuilder();
            amApiInterface.getFirebaseToken(token, new ActionCompleteCommand() {
                @Override
                public void onSuccess() {
                    amCourierInterface.setFirebaseToken(token.toString(), new ActionCompleteCommand() {
                        @Override
                        public void onSuccess() {
                            stopFirebaseTokenRefresh();
                            firebaseTokenTimer = new Timer();
                            firebaseTokenTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    startFirebaseTokenRefresh();
                                }
                            }, REFRESH_FIREBASE_TOKEN_TIME);
                        }

                        @Override
                        public void onError(String error, int code) {
                            stopFirebaseTokenRefresh();
                            firebaseTokenTimer = new Timer();
                            firebaseTokenTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    startFirebaseTokenRefresh();
                                }
                            }, RETRY_REFRESH_FIREBASE_TOKEN_TIME);
                        }
                    });
                }

                @Override
                public void onError(String error, int code) {
                    stopFirebaseTokenRefresh();
                    firebaseTokenTimer = new Timer();
                    firebaseTokenTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            startFirebaseTokenRefresh();
                        }
                    }, RETRY_REFRESH_FIREBASE_TOKEN_TIME);
                }
            });
        } else {
            stopFirebaseTokenRefresh();
        }
    }

    private void stopFirebaseTokenRefresh() {
        if (firebaseTokenTimer != null) {
            firebaseTokenTimer.cancel();
            firebaseTokenTimer = null;
        }
    }

    /**
     * Returns true when the script was taken as configuration. The script is parsed as SetupData
     * JSON and applied only if it lists available flags; its alert and flag switches are saved
     * along with those flags. Null, empty or unparseable scripts, or scripts without available
     * flags, return false.
     */
    private boolean handlePosScript(String script) {
        try {
            if (getString(R.string.is_pos).equals("true")) {
                // No configuration script is handled when running as POS
                return true;
            }
            if (script != null && !script.isEmpty()) {
                SetupData scriptData = new Gson().fromJson(script, SetupData.class);
                if (scriptData.getAvailableFlags() != null) {
                    setOrderHandlingConfiguration(scriptData.isRiseAlert(), scriptData.isRiseFlags(), scriptData.getAvailableFlags());
                    return true;
                }
            }
        } catch (Exception ex) {
            System.out.println("Probably this script is not a configuration script: " + ex.getMessage());
        }
        return false;
    }

    private boolean hasUnhandledOrder() {
        return currentPromptOrder != null;
    }

    /**
     * An older entry exists while index + 1 is below the size. With 3 lines, index 1 gives 2 < 3,
     * true; index 2 gives 3 < 3, false.
     */
    private boolean hasPreviousHistory() {
        int size = getHistoryList().size();
        return curHistoryIdx + 1 < size && size > 0;
    }

    /**
     * A newer entry exists whenever the cursor is not at the newest one (index 0).
     */
    private boolean hasNextHistory() {
        return curHistoryIdx != 0;
    }

    /**
     * Maps the cursor, which counts newest first, onto the list, which is stored oldest first.
     * With 5 lines and index 2, it loads element 5 - 1 - 2 = 2. The work runs on a new thread, and
     * the completion callback does nothing. An index past the end loads nothing.
     */
    private void promptFromHistory() {
        List<HistoryLine> historyList = getHistoryList();
        if (!historyList.isEmpty() && curHistoryIdx < historyList.size()) {
            new Thread() {
                public void run() {
                    HistoryLine historyLine = historyList.get(historyList.size() - 1 - curHistoryIdx);
                    handleOrder(getActivity(), historyLine.getOrderId(), historyLine.getGivenFile(), historyLine.getClientLocation(), historyLine.getEnterpriseLocations(), true, new OrderProcessCommand() {
                        @Override
                        public void onSuccess() {
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Before the API interface exists, reports DISCONNECTED.
     */
    public AppStatus getAppStatus() {
        ApiStatus apiStatus = amApiInterface != null ? amApiInterface.getStatus() : ApiStatus.DISCONNECTED;
        return AppStatus.valueOf(apiStatus.name());
    }

    /**
     * Resets the stored setup, rebuilds the printer from it and hands the new setup to the API.
     */
    public void resetConfiguration() {
        setupData = setupData.reset(this);
        initPrinter();
        amApiInterface.setSetupData(setupData);
    }

    /**
     * The POS role is cleared and saved before setup starts, so the old role does not carry over.
     */
    public void startAMAPISetup(String code, String dealer, HashMap<String, String> users, ActionCompleteCommand actionCompleteCommand) {
        if (setupData != null) {
            setupData.setPosRole(null);
            setupData.save(this);
        }
        amApiInterface.startSetup(code, dealer, users, actionCompleteCommand);
    }

    /**
     * After a successful enterprise setup on a courier build, the returned POS ids are replaced by
     * one executor entry for the configured user. With username "user1", the list becomes
     * ["executor#user1"].
     */
    public void setupAMAPIEnterprise(String user, String password, List<String> returnPosIds, ActionCompleteCommand actionCompleteCommand) {
        amApiInterface.setupEnterprise(user, password, returnPosIds, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                if (getString(R.string.is_courier).equals("true")) {
                    returnPosIds.clear();
                    returnPosIds.add("executor#" + setupData.getUsername());
                }
                actionCompleteCommand.onSuccess();
            }

            @Override
            public void onError(String error, int code) {
                actionCompleteCommand.onError(error, code);
            }
        });
    }

    /**
     * Courier builds can only bypass printing. Other builds get every printer type whose
     * isSupported check passes on this device.
     */
    public List<PrinterInterface.PrinterType> setupAMAPIPosId(String posId) {
        amApiInterface.setupPosId(posId);
        List<PrinterInterface.PrinterType> types = new ArrayList<>();
        if (getString(R.string.is_courier).equals("true")) {
            types.add(PrinterInterface.PrinterType.Bypass);
        } else {
            for (PrinterInterface.PrinterType type : PrinterInterface.PrinterType.values()) {
                if (type.isSupported(this)) {
                    types.add(type);
                }
            }
        }
        return types;
    }

    /**
     * Same printer type list as setupAMAPIPosId, after a division id is set instead.
     */
    public List<PrinterInterface.PrinterType> setupAMAPIDivisionId(String divisionId) {
        amApiInterface.setupDivisionId(divisionId);
        List<PrinterInterface.PrinterType> types = new ArrayList<>();
        if (getString(R.string.is_courier).equals("true")) {
            types.add(PrinterInterface.PrinterType.Bypass);
        } else {
            for (PrinterInterface.PrinterType type : PrinterInterface.PrinterType.values()) {
                if (type.isSupported(this)) {
                    types.add(type);
                }
            }
        }
        return types;
    }

    /**
     * Sets the POS id, then fills divisions from the server and reports through the given command.
     */
    public void setupAMAPIPosId(String posId, HashMap<String, String> divisions, ActionCompleteCommand actionCompleteCommand) {
        amApiInterface.setupPosId(posId);
        amApiInterface.getEnterpriseDivisions(divisions, actionCompleteCommand);
    }

    /**
     * Fetches the enterprise POS script first. If it is a configuration script, its settings are
     * applied and saved, and success is reported without filling availableFlags. Otherwise the
     * enterprise's flags are fetched into the map.
     */
    public void getAvailableFlagsToConfigure(HashMap<String, String> availableFlags, ActionCompleteCommand actionCompleteCommand) {
        StringBuilder script = new StringBuilder();
        amApiInterface.getEnterprisePosScript(script, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                if (handlePosScript(script.toString())) {
                    actionCompleteCommand.onSuccess();
                } else {
                    amApiInterface.getEnterpriseFlags(availableFlags, actionCompleteCommand);
                }
            }

            @Override
            public void onError(String error, int code) {
                actionCompleteCommand.onError(error, code);
            }

        });
    }

    /**
     * Saves the printer choice before initPrinter reads it back, then hands the updated setup to
     * the API.
     */
    public void setupPrinter(PrinterInterface.PrinterType printerType, HashMap<String, String> printerConfigurations) {
        setupData.setPrinterType(printerType);
        setupData.setPrinterConfigurations(printerConfigurations);
        setupData.save(this);
        initPrinter();
        amApiInterface.setSetupData(setupData);
    }

    /**
     * Returns a copy, so changes made by the caller do not reach the saved configuration; it is
     * empty when no flags are set.
     */
    public List<FlagConfiguration> getOrderHandlingConfiguration() {
        List<FlagConfiguration> flagConfigurations = new ArrayList<>();
        if (setupData.getFlagConfigurations() != null) {
            flagConfigurations.addAll(setupData.getFlagConfigurations());
        }
        return flagConfigurations;
    }

    /**
     * Replaces the saved flag list in place. A null riseAlert or riseFlags keeps the current
     * setting. The result is saved at once.
     */
    public void setOrderHandlingConfiguration(Boolean riseAlert, Boolean riseFlags, List<FlagConfiguration> flagConfigurations) {
        if (setupData.getFlagConfigurations() == null) {
            setupData.setFlagConfigurations(new ArrayList<>());
        } else {
            setupData.getFlagConfigurations().clear();
        }
        if (riseAlert != null) {
            setupData.setRiseAlert(riseAlert);
        }
        if (riseFlags != null) {
            setupData.setRiseFlags(riseFlags);
        }
        setupData.getFlagConfigurations().addAll(flagConfigurations);
        setupData.save(this);
    }

    public void startService() {
        amApiInterface.startService();
    }

    /**
     * If the alert is already sounding, the new UI is told at once so it can show the alert state.
     */
    public void bindAMPrintServiceInterface(AMPrintServiceInterface amPrintServiceInterface) {
        this.appStatusCommand = amPrintServiceInterface;
        if (isAlert() && appStatusCommand != null) {
            appStatusCommand.onAlert();
        }
    }

    /**
     * With no UI bound, prompts and errors fall back to notifications.
     */
    public void unbindAMPrintServiceInterface() {
        this.appStatusCommand = null;
    }

    public void startAMAPIService() {
        amApiInterface.startService();
    }

    public void stopAMAPIService() {
        amApiInterface.stopService();
    }

    public AlertType getOrderActionErrorType() {
        return currentOrderActionError;
    }

    /**
     * Runs on a new thread and only when an error is pending. The error is cleared first, so a
     * second call with no new failure does nothing. If a prompt is held, its images or text are
     * printed again for the failed order; otherwise the whole order is handled again with a fresh
     * retry budget.
     */
    public void retryPrint() {
        new Thread() {
            @Override
            public void run() {
                if (!currentOrderActionError.equals(AlertType.NONE)) {
                    currentOrderActionError = AlertType.NONE;
                    if (hasUnhandledOrder()) {
                        printOrder(getActivity(), currentPromptOrderDetailsImages, currentPromptOrderDetailsText, currentOrderActionId, currentOrderActionGivenFile, currentOrderActionClientLocation, currentOrderActionEnterpriseLocations, currentOrderActionIsHistory, currentOrderActionCommand);
                    } else {
                        handleOrder(getActivity(), currentOrderActionId, currentOrderActionGivenFile, currentOrderActionClientLocation, currentOrderActionEnterpriseLocations, currentOrderActionIsHistory, currentOrderActionCommand);
                    }
                }
            }
        }.start();
    }

    /**
     * Drops the pending failure and reports its order done without printing.
     */
    public void skipPrint() {
        new Thread() {
            @Override
            public void run() {
                if (!currentOrderActionError.equals(AlertType.NONE)) {
                    currentOrderActionError = AlertType.NONE;
                    currentOrderActionCommand.onSuccess();
                }
            }
        }.start();
    }

    /**
     * After a 100 ms pause on a new thread, shows the held prompt again. With none held, tells the
     * UI there is nothing to show.
     */
    public void promptUnhandledOrder() {
        if (hasUnhandledOrder()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    promptOrder(currentPromptOrderDetailsImages, currentPromptOrderDetailsText, currentPromptOrder, currentPromptGivenFile, currentPromptClientLocation, currentPromptEnterpriseLocations, currentPromptActiveFlags, currentPromptIsHistory, currentPromptProcessCommand);
                }
            }.start();
        } else {
            if (appStatusCommand != null) {
                appStatusCommand.onOrderReceivedPromptDone();
            }
        }
    }

    /**
     * Built once as "v" plus the version name, or "unknown" if the lookup throws. Later calls
     * return the cached value.
     */
    public static String getAppVersion(Context context) {
        if (versionCode == null) {
            try {
                versionCode = "v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception ex) {
                versionCode = "unknown";
            }
        }
        return versionCode;
    }

    /**
     * History browsing always starts at the newest entry.
     */
    public void promptHistory() {
        curHistoryIdx = 0;
        promptFromHistory();
    }

    /**
     * This getter and the ones below return an empty string (or null for the printer type) when no
     * setup is loaded.
     */
    public String getEnterpriseName() {
        if (setupData != null) {
            return setupData.getEnterpriseName();
        } else {
            return "";
        }
    }

    public String getEnterpriseId() {
        if (setupData != null) {
            return setupData.getEnterpriseId();
        } else {
            return "";
        }
    }

    public String getDivisionId() {
        if (setupData != null) {
            return setupData.getDivisionId();
        } else {
            return "";
        }
    }

    public String getPosRole() {
        if (setupData != null) {
            return setupData.getPosRole();
        } else {
            return "";
        }
    }

    /**
     * The new role is saved to storage at once.
     */
    public void setPosRole(String role) {
        if (setupData != null) {
            setupData.setPosRole(role);
            setupData.save(this);
        }
    }

    public String getSessionId() {
        if (amApiInterface != null) {
            return amApiInterface.getSessionId();
        } else {
            return "";
        }
    }

    public String getUsername() {
        if (setupData != null) {
            return setupData.getUsername();
        } else {
            return "";
        }
    }

    public String getPos() {
        if (setupData != null) {
            return setupData.getPosId();
        } else {
            return "";
        }
    }

    /**
     * Builds a newest-first copy of history and collects its order ids. The flags of all those
     * orders are then fetched in one request and added to each matching line. The UI receives the
     * list on success and on failure, without flags after a failure.
     */
    public void promptHistoryList() {
        if (appStatusCommand != null) {
            appStatusCommand.onWait(true);
        }
        List<HistoryLine> list = getHistoryList();
        List<HistoryLine> lines = new ArrayList<>();
        HashSet<String> orderIds = new HashSet<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            HistoryLine historyLine = list.get(i);
            orderIds.add(historyLine.getOrderId());
            lines.add(historyLine);

        }
        List<FlagConfiguration> flags = new ArrayList<>(setupData.getFlagConfigurations());
        HashMap<String, HashSet<String>> activeFlags = new HashMap<>();
        amApiInterface.getActiveFlags(orderIds, activeFlags, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                for (HistoryLine line : lines) {
                    if (activeFlags.containsKey(line.getOrderId())) {
                        line.getActiveFlags().addAll(activeFlags.get(line.getOrderId()));
                    }
                }
                if (appStatusCommand != null) {
                    appStatusCommand.onWait(false);
                    appStatusCommand.onHistoryList(lines, flags);
                }
            }

            @Override
            public void onError(String error, int code) {
                if (appStatusCommand != null) {
                    appStatusCommand.onWait(false);
                    appStatusCommand.onHistoryList(lines, flags);
                }
            }
        });
    }

    /**
     * The index chosen by the UI refers to the newest-first list from promptHistoryList, which
     * matches the cursor. So index 0 is the newest entry and previous/next keep working from
     * there. A bound UI is required here.
     */
    public void promptOrderHistory(HistoryLine line, int curHistoryIdx) {
        appStatusCommand.onWait(true);
        this.curHistoryIdx = curHistoryIdx;
        new Thread() {
            @Override
            public void run() {
                handleOrder(getActivity(), line.getOrderId(), line.getGivenFile(), line.getClientLocation(), line.getEnterpriseLocations(), true, new OrderProcessCommand() {
                    @Override
                    public void onSuccess() {
                    }
                });
            }
        }.start();
    }

    public void stopAlert() {
        setAlert(false);
    }

    /**
     * Without an API interface, the caller gets "Not connected." with code -1; the two methods
     * below do the same.
     */
    public void ordersPausedUntil(PauseStatusCommand pauseStatusCommand) {
        if (amApiInterface != null) {
            amApiInterface.ordersPausedUntil(pauseStatusCommand);
        } else {
            pauseStatusCommand.onError("Not connected.",-1);
        }
    }

    public void pauseOrders(long until, ActionCompleteCommand actionCompleteCommand) {
        if (amApiInterface != null) {
            amApiInterface.pauseOrders(until, actionCompleteCommand);
        } else {
            actionCompleteCommand.onError("Not connected.",-1);
        }
    }

    public void continueOrders(ActionCompleteCommand actionCompleteCommand) {
        if (amApiInterface != null) {
            amApiInterface.continueOrders(actionCompleteCommand);
        } else {
            actionCompleteCommand.onError("Not connected.",-1);
        }
    }

    /**
     * Reader and taxi values are dropped when no UI is bound.
     */
    public void notifyReaderValue(String type, String value) {
        if (appStatusCommand != null) {
            appStatusCommand.onReaderValue(type, value);
        }
    }

    public void notifyReaderDetails(String type, String details) {
        if (appStatusCommand != null) {
            appStatusCommand.onReaderDetails(type, details);
        }
    }

    public void notifyTaxiValue(String type, String value) {
        if (appStatusCommand != null) {
            appStatusCommand.onTaxiValue(type, value);
        }
    }

    /**
     * The queue is kept while disconnected; it is only reported as empty, so the requests show
     * again after reconnecting.
     */
    public boolean hasOrderAcceptRequests() {
        // Only a connected courier has requests to accept
        if (getString(R.string.is_courier).equals("true") && getAppStatus().equals(AppStatus.CONNECTED)) {
            return !orderAcceptRequests.isEmpty();
        }
        return false;
    }

    /**
     * Runs on a new thread, since the accept may call the server several times.
     */
    public void acceptOrderAcceptRequest(ActionCompleteCommand actionCompleteCommand) {
        if (getString(R.string.is_courier).equals("true")) {
            new Thread() {
                @Override
                public void run() {
                    doAcceptOrderAcceptRequest(actionCompleteCommand);
                }
            }.start();
        }
    }

    /**
     * First removes expired ignore entries. Then it ignores every queued request for 5 minutes
     * from now and empties the queue.
     */
    public void refuseOrderAcceptRequest() {
        if (getString(R.string.is_courier).equals("true")) {
            HashSet<String> expired = new HashSet<>();
            for (String id : orderAcceptRequestIgnoreMap.keySet()) {
                if (orderAcceptRequestIgnoreMap.get(id) < System.currentTimeMillis()) {
                    expired.add(id);
                }
            }
            for (String expiredId : expired) {
                orderAcceptRequestIgnoreMap.remove(expiredId);
            }
            for (AcceptOrderRequest request : orderAcceptRequests) {
                orderAcceptRequestIgnoreMap.put(request.getMapId(), System.currentTimeMillis() + IGNORE_ACCEPT_REQUEST_TIME);
            }
            orderAcceptRequests.clear();
            orderAcceptRequestMap.clear();
        }
    }

    /**
     * The API handles the notification payload on a new thread.
     */
    public void handleNotification(String data) {
        new Thread() {
            @Override
            public void run() {
                amApiInterface.handleNotification(data);
            }
        }.start();
    }

    /**
     * Handles the order as a live, non-history order with an empty given file, a fixed client
     * location string and no enterprise locations. It neither records history nor sets
     * suppressHistory.
     */
    public void orderPlaced(String orderId, String givenFile) {
        new Thread() {
            @Override
            public void run() {
                handleOrder(getActivity(), orderId, "", "0,0", new HashMap<>(), false, new OrderProcessCommand() {
                    @Override
                    public void onSuccess() {
                    }
                });
            }
        }.start();
    }

    public PrinterInterface.PrinterType getPrinterType() {
        if (setupData != null) {
            return setupData.getPrinterType();
        } else {
            return null;
        }
    }

    /**
     * Callbacks of the bound UI. The service calls them from timer threads and threads it starts
     * itself, not only from the main thread.
     */
    public static interface AMPrintServiceInterface {
        void onAppStatusChanged(AppStatus status, String error);
        /**
         * Images or text are filled, the other is null. disableButtons is true while a flag action
         * runs. Each history command is null when that button should not be offered.
         */
        void onOrderReceivedPrompt(List<Bitmap> orderDetailsImages,String orderDetailsText, List<FlagConfiguration> flagConfigurations, HashSet<String> activeFlags, boolean disableButtons, String clientLocation, HashMap<String, String> enterpriseLocations, ActivateFlagCommand activateFlagCommand, HistoryCommand previousHistoryCommand, HistoryCommand nextHistoryCommand, HistoryCommand restHistoryCommand);
        void onOrderReceivedPromptError(AlertType printError, OrderProcessCommand retryCommand);
        void onPrintImageGenerated(List<Bitmap> images);
        void onOrderReceivedPromptDone();
        void onHistoryList(List<HistoryLine> lineList, List<FlagConfiguration> flagConfigurations);
        void onOrderActionError(AlertType alertType);
        void onWait(boolean show);
        void onPromptWait(boolean show);
        void onPrintFinished(String orderId);
        void onAlert();
        /**
         * The UI must call the first command if it is busy and the second when it can redraw the
         * prompt; handlePromptUpdate polls until the second one is called.
         */
        void isPromptWaiting(OrderProcessCommand retryCommand, OrderProcessCommand readyCommand);
        void onOrderAcceptRequest();
        void onOrderAcceptCancel();
        void onReaderValue(String type, String value);
        void onReaderDetails(String type, String details);
        void onTaxiValue(String type, String value);
        void onPausedChanged();
    }
}
