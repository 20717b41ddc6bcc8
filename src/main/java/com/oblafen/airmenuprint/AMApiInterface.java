/*
 * Keeps a print client connected to a remote order service. It authenticates and sends requests as
 * HTTP form posts, fetches socket access details, then holds a long-lived socket whose
 * null-terminated text messages trigger order, script, order-update, accept-request and
 * restricted-booking handling. Subclasses receive results through the abstract on* callbacks and
 * call the public methods for setup, flags and pausing. Every HTTP call runs on its own thread
 * through doAnAPICall, fills a caller-supplied StringBuilder, List or HashMap as output, and
 * reports through an ActionCompleteCommand. startService chains authentication (only when no
 * session is held), continueStartService and the socket; failures funnel into retryConnection,
 * which restarts after a growing delay, while processingMessage and two queue flags keep order and
 * script fetches one at a time.
 */
package com.oblafen.airmenuprint;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class provides an abstraction layer for handling OblaFenAPI related API calls
 * and socket messages
 */
public abstract class AMApiInterface {

    /**
     * Connection states reported through onStatusChanged. setStatus reports UNCONFIGURED in place
     * of DISCONNECTED whenever setup is not done. CONNECTING covers authentication and socket
     * opening, and CONNECTED is set only after the socket handshake reply matches.
     * RETRY_CONNECTION is sent together with the wait, in whole seconds, before the next
     * startService attempt.
     */
    public enum ApiStatus {
        UNCONFIGURED,
        DISCONNECTED,
        CONNECTED,
        CONNECTING,
        RETRY_CONNECTION
    }

    /**
     * Handed to onOrder, where checkForOrders passes its finish step, so an implementation must
     * call onSuccess after handling the order. Until it does, processingMessage stays true and
     * every later order or script request is only queued as a flag, unless stopService clears it.
     */
    public interface OrderProcessCommand {
        void onSuccess();
    }

    /**
     * Completion callback for every HTTP and socket operation here, run on the worker, timer or
     * socket thread that finished the work. Error code 0 marks a local communication failure, such
     * as an empty HTTP response or a socket exception. Other codes are the server's errorCode, and
     * the constants below are picked out for special handling. For the socket, onSuccess is called
     * once per received message.
     */
    public interface ActionCompleteCommand {
        void onSuccess();
        void onError(String description, int errorCode);
    }

    /**
     * Messages matched by handleMessage. The three constants below ending in an underscore are
     * prefixes: ORDER_UPDATE_SOCKET_MESSAGE is followed by the order id, and the accept request
     * and accept cancel prefixes by a JSON object read into NotificationObject.
     */
    private static final String ORDER_SOCKET_MESSAGE = "ApiAction_GetOrders";
    private static final String SCRIPT_SOCKET_MESSAGE = "ApiAction_GetPosScripts";
    private static final String RESTRICTED_BOOKING_MESSAGE = "ApiAction_GetRestrictedBooking";
    private static final String ORDER_UPDATE_SOCKET_MESSAGE = "ApiAction_GetOrder_";
    private static final String ORDER_ACCEPT_REQUEST_SOCKET_MESSAGE = "ApiAction_OrderAcceptRequest_";
    private static final String ORDER_ACCEPT_CANCEL_SOCKET_MESSAGE = "ApiAction_OrderAcceptCancel_";
    /**
     * Serves both as the handshake reply that createSocketForMessages waits for and as a
     * dispatched message. Its length fixes how many characters the handshake reads.
     */
    private static final String SUCCESS_SOCKET_MESSAGE = "SUCCESS";
    /**
     * Key looked up in each order item's exportInfo to find the order details file handed to
     * onOrder.
     */
    private static final String GIVEN_FILE_KEY = "orderDetailsFile";
    /**
     * The ping is written by doPingAction as a newline-terminated line. The pong answer is
     * recognised by createSocketForMessages with or without a null terminator.
     */
    private static final String PING_MESSAGE = "ping";
    private static final String PONG_MESSAGE = "pong";
    //check for orders retry if the api call fails
    private static final long CHECK_FOR_ORDERS_RETRY_TIME = 10000;//millis
    //millis between pings when connected
    private static final int PING_PERIOD = 60000;//millis
    //milis to try socket reconnect on disconnects
    private static final int RECONNECT_RETRY_TIME = 5000;//millis
    //factor to incrementally increase milis until next reconnect retry
    private static final float RECONNECT_RETRY_TIME_INC = 1.25f;
    //refresh retry timer value after this milis have passed
    private static final int RECONNECT_RETRY_TIME_RESET = 65000;//millis
    //max millis to wait for an api connection
    private static final int CONNECTION_TIMEOUT = 5000;//millis
    //max millis to wait while reading an api response
    private static final int CONNECTION_READ_TIMEOUT = 60000;//millis
    //handshake failure error code
    private static final int HANDSHAKE_FAIL_ERROR_CODE = 300;
    /**
     * Server error codes compared against ResponseData.errorCode. INTERNAL_ERROR_CODE and the
     * local code 0 are treated as transient in several callbacks. INVALID_SESSION_ERROR_CODE
     * empties sessionId so the next startService authenticates again. handleErrorCallback swaps in
     * localized text for the internal and login-failed codes.
     */
    private static final int INTERNAL_ERROR_CODE = 103;
    private static final int LOGIN_FAILED_ERROR_CODE = 109;
    private static final int INVALID_SESSION_ERROR_CODE = 104;

    /**
     * Appended to the base_url resource to form the POST target. API_VERSION and
     * API_INTEGRATION_KEY travel in every request body as the VERSION and KEY form fields built by
     * createUrlEncodedPayload.
     */
    private static final String API_ENDPOINT = "/OblaFenAPI";
    private static final String API_VERSION = "1.0.0";
    private static final String API_INTEGRATION_KEY = "YOUR_API_INTEGRATION_KEY";


    /**
     * Set by startService. Cleared by stopService and by authentication or notification-access
     * failures that carry a non-transient code. retryConnection and its scheduled task act only
     * while it is true, so clearing it ends the reconnect loop.
     */
    private boolean serviceRunning = false;
    /**
     * Socket of the current connection, written from the socket thread and closed from other
     * threads. createSocketForMessages compares it with its own local reference to tell whether
     * its connection is still the current one.
     */
    private Socket socket = null;
    /**
     * Backoff multiplier for RECONNECT_RETRY_TIME, grown by RECONNECT_RETRY_TIME_INC each time a
     * retry task runs. Because each delay is cast to int, the delays go 5000, 6250, 7812, 9765 ms
     * and so on. It returns to 1 on a fresh startService, or when more than
     * RECONNECT_RETRY_TIME_RESET has passed since lastReconnectRetry.
     */
    private float reconnectTimeInc = 1;
    /**
     * Time the last retry task ran, or 0 before any retry. A value of 0 forces the multiplier back
     * to 1 in retryConnection.
     */
    private long lastReconnectRetry = 0;
    //null - has not been received this cycle nor processed last cycle
    //true - has been received but not processed this cycle
    //false - has not been received but has been processed last cycle
    private Boolean pongReceived = null;
    /**
     * Time of the last ping written. It is null until the first ping of a connection and is reset
     * by startService, so checkPingCycle stays idle until a new ping goes out.
     */
    private Long lastPingCycle = null;
    /**
     * True while a GetOrders or GetPosScripts call is in flight, and for orders until the subclass
     * calls the OrderProcessCommand. It keeps at most one of those fetches running; requests
     * arriving in that time are only queued by the two flags below.
     */
    private boolean processingMessage = false;
    /**
     * Queued script fetch. When a fetch finishes it is checked before queued orders, so a script
     * request received during order processing runs first.
     */
    private boolean shouldCheckScript = false;
    /**
     * Queued order fetch. The SUCCESS handshake message also sets it, so orders are fetched right
     * after the first script fetch.
     */
    private boolean shouldCheckOrders = false;
    /**
     * Error descriptions collected from failed steps. The next HTTP request sends them URL-encoded
     * as the log query parameter and clears the builder, so each text goes out with one request
     * only.
     */
    private StringBuilder logBuilder = new StringBuilder();
    /**
     * Server root, taken from the base_url string resource in the constructor.
     */
    private String baseURL = "";
    /**
     * Shared Gson instance for request bodies and for all response and notification parsing.
     */
    private Gson gson = new Gson();
    /**
     * Last status passed to setStatus, returned by getStatus.
     */
    private AMApiInterface.ApiStatus currentAPIStatus = AMApiInterface.ApiStatus.UNCONFIGURED;

    /**
     * Session from the last successful authentication. An empty value makes startService
     * authenticate first, and an INVALID_SESSION error empties it again. All other requests send
     * whatever value it holds.
     */
    private String sessionId = "";
    /**
     * One-shot timer for the pending reconnect. It is replaced on every retryConnection call, so
     * at most one attempt is pending.
     */
    private Timer retryTimer = null;
    /**
     * Periodic ping timer of the current connection. A non-null value also tells checkPingCycle to
     * ping directly instead of restarting.
     */
    private Timer pingTimer = null;
    /**
     * One-shot timer that re-runs checkForOrders after a transient GetOrders failure.
     */
    private Timer checkForOrdersRetryTimer;
    /**
     * One-shot timer set by ordersPausedUntil for the moment the pause state is next expected to
     * change.
     */
    private Timer checkRestrictedBookingTimer;
    /**
     * Cached pause state. Null means it must be fetched again, 0 means not paused, and any other
     * value is the epoch millisecond when the current pause ends. The cache is cleared before
     * every pause or resume request, at each connection start, and when checkRestrictedBooking
     * runs.
     */
    private Long pausedUntil = null;
    /**
     * Socket writer that doPingAction uses from the ping timer thread. The socket thread closes it
     * when its read loop ends.
     */
    private BufferedWriter currentPingCycleWriter = null;
    private Context context;
    /**
     * Stored account, enterprise, POS and division choices. The setup methods persist each change
     * with save.
     */
    private SetupData setupData;


    /**
     * Constructor for the API interface
     * @param context
     * @param setupData
     */
    public AMApiInterface(Context context, SetupData setupData) {
        // The base URL is read here once, so a later change to the resource is not picked up by an
        // existing instance.
        baseURL = context.getString(R.string.base_url);
        this.context = context;
        this.setupData = setupData;
        // Only the status is set here; nothing connects until startService is called.
        if (setupData.isSetupDone()) {
            setStatus(AMApiInterface.ApiStatus.DISCONNECTED);
        } else {
            setStatus(AMApiInterface.ApiStatus.UNCONFIGURED);
        }
    }

    /**
     * Stops listening for incoming messages
     */
    public void stopService() {
        // Delegates with keepStatus false, so the status ends as DISCONNECTED or UNCONFIGURED
        // depending on setup.
        stopService(false);
    }

    /**
     * Stops listening for incoming messages
     * @param keepStatus If true, the current API status is not updated
     */
    public void stopService(boolean keepStatus) {
        //set some flags
        processingMessage = false;
        // The flags are reset first. With serviceRunning false, a retry task that fires during
        // teardown does not restart, and clearing processingMessage lets the next connection fetch
        // orders and scripts again.
        serviceRunning = false;
        shouldCheckScript = false;
        //stop ping timer
        try {
            if (pingTimer != null) {
                // A cancelled Timer cannot be reused; startPingCycle creates a new one for each
                // connection.
                pingTimer.cancel();
            }
        } catch (Exception e) {
            System.out.println("Error stopping ping timer.");
        }
        //stop retry timer for check for orders (if used)
        try {
            if (checkForOrdersRetryTimer != null) {
                checkForOrdersRetryTimer.cancel();
            }
            checkForOrdersRetryTimer = null;
        } catch (Exception e) {
            System.out.println("Error stopping retry check for orders timer.");
        }
        //stop socket
        try {
            if (socket != null) {
                // Closing the socket makes the blocked read on the socket thread throw. Because
                // the field is set to null right after, that thread sees its connection is no
                // longer current and reports no error, so no reconnect follows.
                socket.close();
            }
            socket = null;
        } catch (Exception e) {
            System.out.println("Error closing socket.");
        }
        //stop retry timer
        try {
            if (retryTimer != null) {
                retryTimer.cancel();
            }
            retryTimer = null;
        } catch (Exception e) {
            System.out.println("Error stopping retry timer.");
        }
        //stop restricted booking timer
        try {
            if (checkRestrictedBookingTimer != null) {
                checkRestrictedBookingTimer.cancel();
            }
            checkRestrictedBookingTimer = null;
        } catch (Exception e) {
            System.out.println("Error stopping restricted booking timer.");
        }
        // With keepStatus true, the last reported status stays as it was and onStatusChanged is
        // not called.
        if (!keepStatus) {
            if (setupData.isSetupDone()) {
                setStatus(AMApiInterface.ApiStatus.DISCONNECTED);
            } else {
                setStatus(AMApiInterface.ApiStatus.UNCONFIGURED);
            }
        }
    }

    /**
     * Starts listening for incoming messages
     */
    public void startService() {
        // Cleared first so checkPingCycle ignores the gap until the new connection sends its first
        // ping.
        lastPingCycle = null;
        // A running service is torn down first, keeping the backoff state so retry delays keep
        // growing; only a start from a stopped service resets the backoff. stopService clears
        // serviceRunning, which is set again just below.
        if (serviceRunning) {
            stopService();
        } else {
            reconnectTimeInc = 1;
            lastReconnectRetry = 0;
        }
        serviceRunning = true;
        // Without completed setup, the service counts as running but does not connect.
        if (!setupData.isSetupDone()) {
            setStatus(AMApiInterface.ApiStatus.UNCONFIGURED);
            return;
        }
        setStatus(AMApiInterface.ApiStatus.CONNECTING);
        // Authentication is skipped while a session is held. A restart after a socket drop
        // therefore reuses the session and goes straight to the notification access request.
        if (sessionId == null || sessionId.isEmpty()) {
            // Enterprise output required by callApiAuthenticate; startService does not read it.
            final HashMap<String, String> returnUserEnterprises = new HashMap<>();
            callApiAuthenticate(setupData.getUsername(), setupData.getPassword(), returnUserEnterprises, new ActionCompleteCommand() {
                @Override
                public void onSuccess() {
                    continueStartService();
                }

                @Override
                public void onError(String description, int errorCode) {
                    // A server error other than INTERNAL_ERROR_CODE, such as a login failure,
                    // stops the service for good. A communication failure (code 0) or an internal
                    // error leaves serviceRunning true, so retryConnection below schedules another
                    // attempt.
                    if (errorCode != INTERNAL_ERROR_CODE && errorCode != 0) {
                        serviceRunning = false;
                    }
                    setStatus(AMApiInterface.ApiStatus.DISCONNECTED);
                    logBuilder.append("Authenticate error: " + description);
                    retryConnection();
                }
            });
        } else {
            continueStartService();
        }
    }

    /**
     * Stops the service and replaces the setup params
     * @param setupData
     */
    public void setSetupData(SetupData setupData) {
        // Stopping first means no connection keeps running with the old account or POS.
        // startService has to be called again to use the new data.
        stopService();
        this.setupData = setupData;
        if (!setupData.isSetupDone()) {
            setStatus(AMApiInterface.ApiStatus.UNCONFIGURED);
        }
    }

    /**
     * Getter for the enterpriseId
     * @return String enterpriseId
     */
    public String getEnterpriseId() {
        return setupData.getEnterpriseId();
    }

    /**
     * Getter for sessionId
     * @return String sessionId
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Getter for the current API status
     * @return AMApiInterface.ApiStatus currentAPIStatus
     */
    public AMApiInterface.ApiStatus getStatus() {
        return currentAPIStatus;
    }

    /**
     * Answers through pauseStatusCommand whether orders are paused and until when. With a cached
     * pausedUntil it answers at once on the caller's thread. Otherwise it fetches the restricted
     * booking intervals and answers on the HTTP worker thread. It also arms a timer that clears
     * the cache and calls onPausedChanged when the state is next expected to change. A fetch error
     * is passed on and leaves the cache null.
     */
    public void ordersPausedUntil(PauseStatusCommand pauseStatusCommand) {
        if (pausedUntil == null) {
            // Filled by callApiGetRestrictedBooking. The loop below reads only the interval list
            // stored under the key "", taking index 0 of each entry as its start and index 1 as
            // its end, compared against epoch milliseconds.
            final HashMap<String, List<Long[]>> restrictedBooking = new HashMap<>();
            callApiGetRestrictedBooking(sessionId, setupData.getEnterpriseId(), restrictedBooking, new ActionCompleteCommand() {
                @Override
                public void onSuccess() {
                    // Any previously armed check is dropped, so only one stays pending.
                    if (checkRestrictedBookingTimer != null) checkRestrictedBookingTimer.cancel();
                    pausedUntil = 0L;
                    // The next check defaults to one day ahead, used when no later interval starts
                    // within that day.
                    long rangeStartFound = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
                    long now = System.currentTimeMillis();
                    if (restrictedBooking.containsKey("")) {
                        // Sorting by start lets the loop merge overlapping intervals in one pass.
                        Collections.sort(restrictedBooking.get(""), new Comparator<Long[]>() {
                            @Override
                            public int compare(Long[] t, Long[] t1) {
                                return t[0].compareTo(t1[0]);
                            }
                        });
                        for (Long[] range : restrictedBooking.get("")) {
                            //once inside a range, extend it with the following ranges that start before it ends
                            if (pausedUntil > 0) {
                                // Example with now at 1000 and intervals [500,2000], [1500,3000],
                                // [4000,5000]. The first covers now, so pausedUntil becomes 2000.
                                // The second starts at 1500, before 2000, extending the pause to
                                // 3000. The third starts at 4000, after 3000, and ends the loop.
                                // The timer is then set for 3000 plus one second.
                                if (pausedUntil < range[0]) break;
                                pausedUntil = Math.max(pausedUntil, range[1]);
                            } else {
                                //check if current time is between any range startDate - endDate
                                if (now >= range[0] && now <= range[1]) {
                                    // Only an interval containing now starts a pause; intervals
                                    // that ended earlier are passed over.
                                    pausedUntil = range[1];
                                }
                            }
                            //get first interval starting after current time and within the next day
                            if (rangeStartFound > range[0] && range[0] > System.currentTimeMillis()) {
                                // Keeps the earliest start still in the future, which is only used
                                // when no pause is active now.
                                rangeStartFound = range[0];
                            }
                        }
                    }
                    // A current pause is re-checked when it ends; otherwise when the next interval
                    // starts, or a day from now.
                    long checkAgainAt = pausedUntil > 0 ? pausedUntil : rangeStartFound;
                    //check again 1 second after the pause ends or the next pause starts
                    checkRestrictedBookingTimer = new Timer();
                    // The timer thread then clears the cache and notifies the subclass through
                    // checkRestrictedBooking.
                    checkRestrictedBookingTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            checkRestrictedBooking();
                        }
                    }, new Date(checkAgainAt + 1000));
                    // The answer is 0 when orders are not paused.
                    pauseStatusCommand.setPausedUntil(pausedUntil);
                    pauseStatusCommand.onSuccess();
                }

                @Override
                public void onError(String description, int errorCode) {
                    pauseStatusCommand.onError(description, errorCode);
                }
            });
        } else {
            // Cached answer: no request is made and no new timer is armed.
            pauseStatusCommand.setPausedUntil(pausedUntil);
            pauseStatusCommand.onSuccess();
        }

    }

    /**
     * do a call to authenticate to start the session setup
     * @param username String username
     * @param password String password
     * @param returnUserEnterprises Enterprises user is assigned to
     * @param actionCompleteCommand
     */
    public void startSetup(String username, String password, HashMap<String, String> returnUserEnterprises, ActionCompleteCommand actionCompleteCommand) {
        // The credentials are stored and saved before the request, so they persist even when
        // authentication fails.
        setAuthData(username, password);
        callApiAuthenticate(username, password, returnUserEnterprises, actionCompleteCommand);
    }

    /**
     * store the selected enterprise and get its available POS ids
     * @param enterpriseId Selected enterpriseId
     * @param enterpriseName Selected enterpriseName
     * @param returnPosIds Available POS Ids
     * @param actionCompleteCommand
     */
    public void setupEnterprise(String enterpriseId, String enterpriseName, List<String> returnPosIds, ActionCompleteCommand actionCompleteCommand) {
        // The enterprise is saved before the POS list is fetched.
        setEnterprise(enterpriseId, enterpriseName);
        // When the is_courier resource is the text true, no request is made and the only POS id
        // offered is executor# plus the stored username. That prefix later makes requests set
        // asExecutor and send an empty posId.
        if (context.getString(R.string.is_courier).equals("true")) {
            returnPosIds.clear();
            returnPosIds.add("executor#" + setupData.getUsername());
            actionCompleteCommand.onSuccess();
        } else {
            // Appends the server's POS ids to returnPosIds without clearing it first.
            callApiGetEnterprisePosIds(enterpriseId, returnPosIds, actionCompleteCommand);
        }
    }

    /**
     * store the selected POS id
     * @param posId Selected POS id
     */
    public void setupPosId(String posId) {
        setPosId(posId);
    }

    /**
     * store the selected division id
     * @param divisionId Selected Division id
     */
    public void setupDivisionId(String divisionId) {
        setDivisionId(divisionId);
    }

    /**
     * Get available flags for the enterprise
     * @param returnAvailableFlags Enterprise flags result
     * @param actionCompleteCommand
     */
    public void getEnterpriseFlags(HashMap<String, String> returnAvailableFlags, ActionCompleteCommand actionCompleteCommand) {
        // Sends asExecutor when the stored POS id has the executor# prefix.
        callApiGetEnterpriseFlags(setupData.getEnterpriseId(), returnAvailableFlags, setupData.getPosId(), actionCompleteCommand);
    }

    public void getEnterprisePosScript(StringBuilder returnScript, ActionCompleteCommand actionCompleteCommand) {
        // Uses the current sessionId without authenticating, so a session from startSetup or
        // startService must already exist.
        callApiGetPosScripts(sessionId, setupData.getEnterpriseId(), setupData.getPosId(), returnScript, actionCompleteCommand);
    }

    /**
     * Activate a preset flag for an order
     * @param flagKey Key to activate
     * @param orderId Receiving order id
     * @param executorEmail executor email
     * @param userGroup user group
     * @param activate Activate or deactivate
     * @param actionCompleteCommand
     */
    public void activateFlag(String flagKey, String orderId, String executorEmail, String userGroup, boolean activate, ActionCompleteCommand actionCompleteCommand) {
        // activate chooses between the toggle and untoggle activation types.
        callApiActivateFlag(setupData.getEnterpriseId(), orderId, flagKey, setupData.getPosId(), executorEmail, userGroup, activate, actionCompleteCommand);
    }

    public void getFirebaseToken(StringBuilder returnToken, ActionCompleteCommand actionCompleteCommand) {
        // Sends the current sessionId as held, like the other session-based calls.
        callApiGetFirebaseToken(sessionId, returnToken, actionCompleteCommand);
    }

    public void getActiveFlags(HashSet<String> orderIds, HashMap<String, HashSet<String>> returnActiveFlags, ActionCompleteCommand actionCompleteCommand) {
        // The server's result is copied into returnActiveFlags unchanged.
        callApiGetActiveFlags(orderIds, returnActiveFlags, actionCompleteCommand);
    }

    public void continueOrders(ActionCompleteCommand actionCompleteCommand) {
        // The cache is cleared before the request is sent, so the next ordersPausedUntil call
        // fetches fresh intervals whatever the outcome.
        pausedUntil = null;
        callApiUpdateRestrictedBooking(sessionId, setupData.getEnterpriseId(), "ONLINE", null, actionCompleteCommand);
    }

    public void pauseOrders(Long until, ActionCompleteCommand actionCompleteCommand) {
        // Clears the cache in the same way as continueOrders. until is passed as is and may be
        // null.
        pausedUntil = null;
        callApiUpdateRestrictedBooking(sessionId, setupData.getEnterpriseId(), "PAUSED", until, actionCompleteCommand);
    }

    public void getEnterpriseDivisions(HashMap<String, String> returnAvailableDivisions, ActionCompleteCommand actionCompleteCommand) {
        callApiGetEnterpriseDivisions(setupData.getEnterpriseId(), returnAvailableDivisions, actionCompleteCommand);
    }

    /**
     * Called on the HTTP worker thread with the first order id, the order details file or null,
     * and text fields that are empty when absent. processCommand must be called when done; see
     * OrderProcessCommand.
     */
    abstract public void onOrder(String orderId, String orderDetailsFile, String clientLocation, HashMap<String, String> enterpriseLocations, String orderCounter, String orderDate, String clientName, String clientAddress, HashSet<String> activeFlags, OrderProcessCommand processCommand);
    /**
     * Called from handleMessage on the socket or notification thread with the text after the
     * ORDER_UPDATE prefix. onPausedChanged follows each call.
     */
    abstract public void onOrderUpdate(String orderId);
    /**
     * The accept request and accept cancel callbacks receive fields parsed from the JSON payload
     * of the message.
     */
    abstract public void onOrderAcceptRequest(String orderId, String flagKey, String userGroup);
    abstract public void onOrderAcceptCancel(String orderId, String flagKey, String userGroup);

    /**
     * Called only with a non-empty script.
     */
    abstract public void onScript(String script);

    /**
     * Called after the pause cache has been cleared, by the timer or by a restricted booking
     * message, and after each order update.
     */
    abstract public void onPausedChanged();

    /**
     * Status callbacks run on whichever thread changed the status: the caller, an HTTP worker, the
     * socket thread or a timer thread.
     */
    abstract public void	onStatusChanged(AMApiInterface.ApiStatus status);

    /**
     * Used only for RETRY_CONNECTION, with the delay before the next attempt in whole seconds,
     * such as 5, then 6, then 7.
     */
    abstract public void onStatusChanged(AMApiInterface.ApiStatus status, String retryStatus);

    /**
     * Returns the first extraInfo entry whose latitude and longitude are non-empty and not both
     * zero, as the two texts joined by a comma exactly as received. An entry with 0 and 0 is
     * skipped. A value that fails to parse as a double throws, which ends the search and returns
     * null even if a later entry would match.
     */
    private String extractClientLocation(MenuInstance orderItem) {
        try {
            if (orderItem.extraInfo != null && !orderItem.extraInfo.isEmpty()) {
                for (HashMap<String, String> extraInfo : orderItem.extraInfo) {
                    if (extraInfo.containsKey("latitude") && extraInfo.containsKey("longitude") && extraInfo.get("latitude") != null && extraInfo.get("longitude") != null && !extraInfo.get("latitude").isEmpty() && !extraInfo.get("longitude").isEmpty() && Math.abs(Double.parseDouble(extraInfo.get("latitude"))) + Math.abs(Double.parseDouble(extraInfo.get("longitude"))) > 0) {
                        return extraInfo.get("latitude") + "," + extraInfo.get("longitude");
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Error parsing client location: " + e.getMessage());
        }
        return null;
    }

    /**
     * Maps enterprise names to coordinates for the enterprise nodes that directly own items, using
     * the recursive overload below.
     */
    private HashMap<String, String> extractEnterpriseLocations(MenuInstance orderItem) {
        HashMap<String, String> enterpriseLocations = new HashMap<>();
        extractEnterpriseLocations(orderItem, enterpriseLocations);
        return enterpriseLocations;
    }

    /**
     * Returns true when the subtree holds an item or complexItem not yet claimed by an enterprise
     * node. An enterprise node with such a descendant records its name and coordinates and returns
     * false, so an enclosing enterprise is not recorded for the same items; for example,
     * enterprise A holding enterprise B holding an item records only B. Enterprises with no items
     * below them, no name, or coordinates 0,0 are not recorded, and equal names overwrite each
     * other in the map.
     */
    private boolean extractEnterpriseLocations(MenuInstance orderItem, HashMap<String, String> enterpriseLocations) {
        // Items end the recursion; their own children are not examined.
        if (orderItem.menuRelation.equals("item")) {
            return true;
        }
        if (orderItem.menuRelation.equals("complexItem")) {
            return true;
        }
        if (orderItem.childs != null && !orderItem.childs.isEmpty()) {
            boolean childEnterprise = false;
            for (MenuInstance child : orderItem.childs) {
                if (extractEnterpriseLocations(child, enterpriseLocations)) {
                    childEnterprise = true;
                }
            }
            // Any other relation passes its children's result up unchanged.
            if (childEnterprise && orderItem.menuRelation.equals("enterprise")) {
                if (orderItem.referencedEnterpriseName != null && !orderItem.referencedEnterpriseName.isEmpty() && orderItem.referencedEnterpriseLatitude != null && orderItem.referencedEnterpriseLongitude != null && Math.abs(orderItem.referencedEnterpriseLatitude) + Math.abs(orderItem.referencedEnterpriseLongitude) > 0) {
                    enterpriseLocations.put(orderItem.referencedEnterpriseName, orderItem.referencedEnterpriseLatitude + "," + orderItem.referencedEnterpriseLongitude);
                }
                // Returns false even when the coordinates were unusable, so no outer enterprise
                // claims these items.
                return false;
            } else {
                return childEnterprise;
            }
        }
        // A leaf that is neither item nor complexItem has nothing to claim.
        return false;
    }

    /**
     * Second half of startService. It clears the pause cache, requests the socket host, port and
     * token, then opens the socket. Every message from the socket, starting with the SUCCESS
     * handshake reply, runs handleMessage on the socket thread.
     */
    private void continueStartService() {
        pausedUntil = null;
        final StringBuilder returnHost = new StringBuilder();
        final StringBuilder returnPort = new StringBuilder();
        final StringBuilder returnToken = new StringBuilder();
        callApiGetNotificationAccess(setupData.getEnterpriseId(), setupData.getPosId(), returnHost, returnPort, returnToken, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {

                StringBuilder returnMessage = new StringBuilder();
                // The returnMessage builder is reused for each message and read by handleMessage
                // before the next one is written into it.
                startSocketForMessages(returnHost.toString(), returnPort.toString(), returnToken.toString(), returnMessage, new ActionCompleteCommand() {
                    @Override
                    public void onSuccess() {
                        handleMessage(returnMessage);
                    }

                    @Override
                    public void onError(String description, int errorCode) {
                        System.out.println("########");
                        System.out.println("########");
                        System.out.println("########");
                        System.out.println("######## " + errorCode + " - " + description);
                        System.out.println("########");
                        System.out.println("########");
                        System.out.println("########");
                        // Socket errors never stop the service; while serviceRunning is true they
                        // always lead to a retry.
                        setStatus(AMApiInterface.ApiStatus.DISCONNECTED);
                        logBuilder.append("Socket error: " + description);
                        retryConnection();
                    }

                });
            }

            @Override
            public void onError(String description, int errorCode) {
                System.out.println("########");
                System.out.println("########");
                System.out.println("########");
                System.out.println("######## " + errorCode + " - " + description);
                System.out.println("########");
                System.out.println("########");
                System.out.println("########");
                // An expired session is dropped so the retried startService authenticates again,
                // and serviceRunning stays true for that retry. Other server errors stop the
                // service, while code 0 and INTERNAL_ERROR_CODE keep retrying.
                if (errorCode == INVALID_SESSION_ERROR_CODE) {
                    sessionId = "";
                } else if (errorCode != INTERNAL_ERROR_CODE && errorCode != 0) {
                    serviceRunning = false;
                }
                setStatus(AMApiInterface.ApiStatus.DISCONNECTED);
                logBuilder.append("Get notification error: " + description);
                retryConnection();
            }
        });
    }

    /**
     * Dispatches one message, whether it came on the socket or as a pushed notification.
     */
    private void handleMessage(StringBuilder returnMessage) {
        System.out.println("@@@@@@@@@@@@@@");
        System.out.println("@@@@@@@@@@@@@@");
        System.out.println("@@@@@@@@@@@@@@ " + returnMessage.toString());
        System.out.println("@@@@@@@@@@@@@@");
        System.out.println("@@@@@@@@@@@@@@");
        System.out.println("Message: " + returnMessage.toString());
        // Fixed messages are tested for exact matches, and messages carrying a payload for prefix
        // matches. replace then removes the prefix, leaving the payload for the notify methods.
        if (returnMessage.toString().equals(PONG_MESSAGE)) {
            // Marks the outstanding ping as answered for doPingAction.
            pongReceived = true;
        } else if (returnMessage.toString().equals(ORDER_SOCKET_MESSAGE)) {
            checkForOrders();
        } else if (returnMessage.toString().equals(SCRIPT_SOCKET_MESSAGE)) {
            checkScript();
        } else if (returnMessage.toString().startsWith(ORDER_UPDATE_SOCKET_MESSAGE)) {
            notifyOrderUpdate(returnMessage.toString().replace(ORDER_UPDATE_SOCKET_MESSAGE, ""));
        } else if (returnMessage.toString().startsWith(ORDER_ACCEPT_REQUEST_SOCKET_MESSAGE)) {
            notifyOrderAcceptRequest(returnMessage.toString().replace(ORDER_ACCEPT_REQUEST_SOCKET_MESSAGE, ""));
        } else if (returnMessage.toString().startsWith(ORDER_ACCEPT_CANCEL_SOCKET_MESSAGE)) {
            notifyOrderAcceptCancel(returnMessage.toString().replace(ORDER_ACCEPT_CANCEL_SOCKET_MESSAGE, ""));
        } else if (returnMessage.toString().equals(RESTRICTED_BOOKING_MESSAGE)) {
            System.out.println("Checking restricted booking.");
            // Only clears the cache and notifies; the intervals are fetched on the next
            // ordersPausedUntil call.
            checkRestrictedBooking();
        } else if (returnMessage.toString().equals(SUCCESS_SOCKET_MESSAGE)) {
            // The handshake reply queues an order check and starts a script fetch. When that fetch
            // ends without a session error, the queued check runs, so a new connection gets
            // scripts first and orders second.
            shouldCheckOrders = true;
            checkScript();
        } else {
            System.out.println("No message handling found.");
        }
    }

    /**
     * Schedules one startService attempt after RECONNECT_RETRY_TIME times the multiplier, and only
     * while serviceRunning is true. Calling it again before the timer fires replaces the pending
     * attempt.
     */
    private void retryConnection() {
        if (serviceRunning) {
            if (retryTimer != null) {
                retryTimer.cancel();
            }
            retryTimer = new Timer();
            // The multiplier resets when no retry has run yet or the last one ran over 65 s ago,
            // so a connection that stayed up that long starts again at 5 s.
            if (lastReconnectRetry == 0 || System.currentTimeMillis() - lastReconnectRetry > RECONNECT_RETRY_TIME_RESET) {
                reconnectTimeInc = 1;
            }
            // The status carries the delay in whole seconds: with a multiplier of 1.5625, 5000
            // times 1.5625 gives 7812.5 ms, shown as 7.
            setStatus(AMApiInterface.ApiStatus.RETRY_CONNECTION, "" + (int) (RECONNECT_RETRY_TIME * reconnectTimeInc / 1000));
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timestamp and the growth are applied when the attempt starts, so the
                    // next failure waits 1.25 times longer unless 65 s pass first.
                    lastReconnectRetry = System.currentTimeMillis();
                    reconnectTimeInc *= RECONNECT_RETRY_TIME_INC;
                    if (serviceRunning) {
                        startService();
                    }
                }
            }, (int) (RECONNECT_RETRY_TIME * reconnectTimeInc));
        }
    }

    /**
     * Clears the pause cache and tells the subclass; the intervals are fetched again on the next
     * ordersPausedUntil call.
     */
    private void checkRestrictedBooking() {
        pausedUntil = null;
        onPausedChanged();
    }

    /**
     * Fetches at most one exported order, through the singleOrder request flag, and passes it to
     * onOrder. While another order or script fetch runs, only shouldCheckOrders is set. After the
     * order is processed, another fetch follows only if a request was queued meanwhile.
     */
    private void checkForOrders() {
        if (!processingMessage) {
            processingMessage = true;
            // Cleared before the request, so an ORDER message arriving during the fetch queues a
            // new one.
            shouldCheckOrders = false;
            final List<String> returnOrderIds = new ArrayList<>();
            final List<String> returnGivenFiles = new ArrayList<>();
            final StringBuilder clientLocation = new StringBuilder();
            final HashMap<String, String> enterpriseLocations = new HashMap<>();
            final StringBuilder orderNumber = new StringBuilder();
            final StringBuilder orderDate = new StringBuilder();
            final StringBuilder clientName = new StringBuilder();
            final StringBuilder clientAddress = new StringBuilder();
            final HashSet<String> activeFlags = new HashSet<>();
            callApiGetOrders(sessionId, setupData.getEnterpriseId(), setupData.getPosId(), returnOrderIds, returnGivenFiles, clientLocation, enterpriseLocations, orderNumber, orderDate, clientName, clientAddress, activeFlags, new ActionCompleteCommand() {
                @Override
                public void onSuccess() {
                    // Only the first order id and the first given file are passed on. The other
                    // fields hold whatever the last order item in the response set.
                    if (!returnOrderIds.isEmpty()) {
                        onOrder(returnOrderIds.get(0), returnGivenFiles.isEmpty()?null:returnGivenFiles.get(0), clientLocation.toString(), enterpriseLocations, orderNumber.toString(), orderDate.toString(), clientName.toString(), clientAddress.toString(), activeFlags, this::finish);
                    } else {
                        finish();
                    }
                }

                private void finish() {
                    // Released before any queued work runs, since the queued check would otherwise
                    // only queue itself again.
                    processingMessage = false;
                    if (shouldCheckScript) {
                        checkScript();
                    } else if (shouldCheckOrders) {
                        checkForOrders();
                    }
                }

                @Override
                public void onError(String description, int errorCode) {
                    processingMessage = false;
                    System.out.println("@@@@@@@@@@@@@@");
                    System.out.println("@@@@@@@@@@@@@@");
                    System.out.println("@@@@@@@@@@@@@@ " + errorCode + " - " + description);
                    System.out.println("@@@@@@@@@@@@@@");
                    System.out.println("@@@@@@@@@@@@@@");
                    // An invalid session makes a running service restart from authentication; a
                    // stopped one is torn down again.
                    if (errorCode == INVALID_SESSION_ERROR_CODE) {
                        sessionId = "";
                        if (serviceRunning) {
                            startService();
                        } else {
                            stopService();
                        }
                    } else if (errorCode == INTERNAL_ERROR_CODE || errorCode == 0) {
                        scheduleCheckForOrdersRetry();
                    } else {
                        // Any other server error drops the status to DISCONNECTED and schedules a
                        // full reconnect.
                        setStatus(AMApiInterface.ApiStatus.DISCONNECTED);
                        logBuilder.append("GetOrders error: " + description);
                        retryConnection();
                    }
                }

            });
        } else {
            // Busy, so the check is queued for when the running fetch finishes.
            shouldCheckOrders = true;
        }
    }

    /**
     * Replaces any pending retry, so at most one is scheduled; stopService cancels it.
     */
    private void scheduleCheckForOrdersRetry() {
        try {
            if (checkForOrdersRetryTimer != null) {
                checkForOrdersRetryTimer.cancel();
            }
            checkForOrdersRetryTimer = new Timer();
            checkForOrdersRetryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    System.out.println("Retry to check for orders.");
                    // Runs on the timer thread and may itself only queue the check if a fetch is
                    // busy at that moment.
                    checkForOrders();
                }
            }, CHECK_FOR_ORDERS_RETRY_TIME);
            System.out.println("Retry to check for orders scheduled.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the POS script and passes it to onScript when non-empty. It follows the same
     * one-at-a-time rule and queued follow-up as checkForOrders.
     */
    private void checkScript() {
        if (!processingMessage) {
            processingMessage = true;
            shouldCheckScript = false;
            final StringBuilder returnScript = new StringBuilder();
            callApiGetPosScripts(sessionId, setupData.getEnterpriseId(), setupData.getPosId(), returnScript, new ActionCompleteCommand() {
                @Override
                public void onSuccess() {
                    String script = returnScript.toString();
                    if (!script.isEmpty()) {
                        onScript(script);
                    }
                    // Released before the queued script or order check runs.
                    processingMessage = false;
                    if (shouldCheckScript) {
                        checkScript();
                    } else if (shouldCheckOrders) {
                        checkForOrders();
                    }
                }

                @Override
                public void onError(String description, int errorCode) {
                    processingMessage = false;
                    System.out.println("@@@@@@@@@@@@@@");
                    System.out.println("@@@@@@@@@@@@@@");
                    System.out.println("@@@@@@@@@@@@@@ " + errorCode + " - " + description);
                    System.out.println("@@@@@@@@@@@@@@");
                    System.out.println("@@@@@@@@@@@@@@");
                    // Unlike orders, transient script failures are not retried on their own; only
                    // a queued order check continues.
                    if (errorCode == INVALID_SESSION_ERROR_CODE) {
                        sessionId = "";
                        if (serviceRunning) {
                            startService();
                        } else {
                            stopService();
                        }
                    } else if (shouldCheckOrders) {
                        // the order check queued behind the script still runs
                        checkForOrders();
                    }
                }

            });
        } else {
            shouldCheckScript = true;
        }
    }

    private void notifyOrderUpdate(String orderId) {
        onOrderUpdate(orderId);
        // Every order update also prompts the subclass to re-check the pause state, without
        // clearing the cache.
        onPausedChanged();
    }

    private void notifyOrderAcceptRequest(String notification) {
        // The text after the prefix is parsed as JSON, and Gson fills the private fields by name.
        NotificationObject notificationObject = gson.fromJson(notification, NotificationObject.class);
        onOrderAcceptRequest(notificationObject.orderId, notificationObject.flagKey, notificationObject.getUserGroup());
    }

    private void notifyOrderAcceptCancel(String notification) {
        NotificationObject notificationObject = gson.fromJson(notification, NotificationObject.class);
        onOrderAcceptCancel(notificationObject.orderId, notificationObject.flagKey, notificationObject.getUserGroup());
    }

    /**
     * Authenticates with the given credentials, asking as executor when is_courier is true. On
     * success it stores the new sessionId and fills returnUserEnterprises by pairing enterpriseIds
     * with enterpriseNames at the same index. Otherwise the error goes through
     * handleErrorCallback.
     */
    private void callApiAuthenticate(String username, String password, final HashMap<String, String> returnUserEnterprises, ActionCompleteCommand actionCompleteCommand) {
        AuthenticateRequestData requestData = new AuthenticateRequestData();
        requestData.username = username;
        requestData.password = password;
        if (context.getString(R.string.is_courier).equals("true")) {
            requestData.asExecutor = true;
        }
        final StringBuilder returnData = new StringBuilder();
        doAnAPICall("Authenticate", gson.toJson(requestData), returnData, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                // The HTTP layer returns an empty string for any failure and still calls
                // onSuccess, so an empty body is the only sign of a communication error; it is
                // reported with code 0.
                if (returnData.length() == 0) {
                    actionCompleteCommand.onError("Communication error.", 0);
                    return;
                }
                // The first seven characters of the response are skipped and the rest is parsed as
                // JSON.
                AuthenticateResponseData authenticateResponseData = gson.fromJson(returnData.toString().substring(7), AuthenticateResponseData.class);
                // A statusCode of 1 marks success in every response handled here.
                if (authenticateResponseData.statusCode == 1) {
                    sessionId = authenticateResponseData.sessionId;
                    for (int i = 0; i < authenticateResponseData.enterpriseIds.size(); i++) {
                        returnUserEnterprises.put(authenticateResponseData.enterpriseIds.get(i), authenticateResponseData.enterpriseNames.get(i));
                    }
                    actionCompleteCommand.onSuccess();
                } else {
                    handleErrorCallback(actionCompleteCommand, authenticateResponseData);
                }
            }

            @Override
            public void onError(String description, int errorCode) {
            }

        });
    }

    /**
     * Toggles or untoggles a flag on an order for the given executor email and user group.
     */
    private void callApiActivateFlag(String enterpriseId, String orderId, String flagKey, String posId, String executorEmail, String userGroup, boolean activate, ActionCompleteCommand actionCompleteCommand) {
        ActivateFlagsRequestData activateFlagsRequestData = new ActivateFlagsRequestData();
        activateFlagsRequestData.sessionId = sessionId;
        activateFlagsRequestData.enterpriseId = enterpriseId;
        activateFlagsRequestData.flagKey = flagKey;
        activateFlagsRequestData.orderId = orderId;
        activateFlagsRequestData.flagActivationType = activate ? "toggle" : "untoggle";
        activateFlagsRequestData.executorEmail = executorEmail;
        activateFlagsRequestData.userGroup = userGroup;
        // The executor# prefix set by setupEnterprise decides asExecutor here and in the other
        // requests.
        if (posId.startsWith("executor#")) {
            activateFlagsRequestData.asExecutor = true;
        } else {
            activateFlagsRequestData.asExecutor = false;
        }
        final StringBuilder returnData = new StringBuilder();
        doAnAPICall("ActivateFlag", gson.toJson(activateFlagsRequestData), returnData, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                if (returnData.length() == 0) {
                    actionCompleteCommand.onError("Communication error.", 0);
                    return;
                }
                ResponseData responseData = gson.fromJson(returnData.toString().substring(7), ResponseData.class);
                if (responseData.statusCode == 1) {
                    actionCompleteCommand.onSuccess();
                } else {
                    handleErrorCallback(actionCompleteCommand, responseData);
                }
            }

            @Override
            public void onError(String description, int errorCode) {
            }

        });
    }

    /**
     * Merges the enterprise's flag map into returnAvailableFlags.
     */
    private void callApiGetEnterpriseFlags(String enterpriseId, HashMap<String, String> returnAvailableFlags, String posId, ActionCompleteCommand actionCompleteCommand) {
        GetEnterpriseFlagsRequestData getEnterpriseFlagsRequestData = new GetEnterpriseFlagsRequestData();
        getEnterpriseFlagsRequestData.sessionId = sessionId;
        getEnterpriseFlagsRequestData.enterpriseId = enterpriseId;
        if (posId.startsWith("executor#")) {
            getEnterpriseFlagsRequestData.asExecutor = true;
        } else {
            getEnterpriseFlagsRequestData.asExecutor = false;
        }
        final StringBuilder returnData = new StringBuilder();
        doAnAPICall("GetEnterpriseFlags", gson.toJson(getEnterpriseFlagsRequestData), returnData, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                if (returnData.length() == 0) {
                    actionCompleteCommand.onError("Communication error.", 0);
                    return;
                }
                GetEnterpriseFlagsResponseData getEnterpriseFlagsResponseData = gson.fromJson(returnData.toString().substring(7), GetEnterpriseFlagsResponseData.class);
                if (getEnterpriseFlagsResponseData.statusCode == 1) {
                    returnAvailableFlags.putAll(getEnterpriseFlagsResponseData.flags);
                    actionCompleteCommand.onSuccess();
                } else {
                    handleErrorCallback(actionCompleteCommand, getEnterpriseFlagsResponseData);
                }
            }

            @Override
            public void onError(String description, int errorCode) {
            }

        });
    }

    /**
     * Flattens the division tree two levels deep: each child division id maps to the parent name,
     * a spaced dash and the child name. A parent Kitchen with child 7 named Grill gives 7 mapped
     * to Kitchen - Grill. Top-level divisions are not added themselves and deeper levels are
     * ignored. Children with a missing id or name, or under a parent without a name, are skipped.
     */
    private void callApiGetEnterpriseDivisions(String enterpriseId, HashMap<String, String> returnAvailableDivisions, ActionCompleteCommand actionCompleteCommand) {
        GetEnterpriseDivisionsRequestData getEnterpriseDivisionsRequestData = new GetEnterpriseDivisionsRequestData();
        getEnterpriseDivisionsRequestData.sessionId = sessionId;
        getEnterpriseDivisionsRequestData.enterpriseId = enterpriseId;
        final StringBuilder returnData = new StringBuilder();
        doAnAPICall("GetEnterpriseDivisionIds", gson.toJson(getEnterpriseDivisionsRequestData), returnData, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                if (returnData.length() == 0) {
                    actionCompleteCommand.onError("Communication error.", 0);
                    return;
                }
                GetEnterpriseDivisionsResponseData getEnterpriseDivisionsResponseData = gson.fromJson(returnData.toString().substring(7), GetEnterpriseDivisionsResponseData.class);
                if (getEnterpriseDivisionsResponseData.statusCode == 1) {
                    if (getEnterpriseDivisionsResponseData.divisionTree != null) {
                        for (DivisionObject parentDivision : getEnterpriseDivisionsResponseData.divisionTree) {
                            if (parentDivision.childDivisions != null) {
                                for (DivisionObject childDivision : parentDivision.childDivisions) {
                                    if (parentDivision.name != null && childDivision.id != null && childDivision.name != null) {
                                        returnAvailableDivisions.put(childDivision.id, parentDivision.name + " - " + childDivision.name);
                                    }
                                }
                            }
                        }
                    }
                    actionCompleteCommand.onSuccess();
                } else {
                    handleErrorCallback(actionCompleteCommand, getEnterpriseDivisionsResponseData);
                }
            }

            @Override
            public void onError(String description, int errorCode) {
            }

        });
    }

    private void callApiGetEnterprisePosIds(String enterpriseId, final List<String> returnPosIds, ActionCompleteCommand actionCompleteCommand) {
        GetEnterprisePosIdsRequestData getEnterprisePosIdsRequestData = new GetEnterprisePosIdsRequestData();
        getEnterprisePosIdsRequestData.sessionId = sessionId;
        getEnterprisePosIdsRequestData.enterpriseId = enterpriseId;
        final StringBuilder returnData = new StringBuilder();
        doAnAPICall("GetEnterprisePosIds", gson.toJson(getEnterprisePosIdsRequestData), returnData, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                if (returnData.length() == 0) {
                    actionCompleteCommand.onError("Communication error.", 0);
                    return;
                }
                GetEnterprisePosIdsResponseData getEnterprisePosIdsResponseData = gson.fromJson(returnData.toString().substring(7), GetEnterprisePosIdsResponseData.class);
                if (getEnterprisePosIdsResponseData.statusCode == 1) {
                    returnPosIds.addAll(getEnterprisePosIdsResponseData.posIds);
                    actionCompleteCommand.onSuccess();
                } else {
                    handleErrorCallback(actionCompleteCommand, getEnterprisePosIdsResponseData);
                }
            }

            @Override
            public void onError(String description, int errorCode) {
            }

        });
    }

    /**
     * Requests the socket host, port and token for this POS. In executor mode the posId is sent
     * empty and asExecutor is true.
     */
    private void callApiGetNotificationAccess(final String enterpriseId, final String posId, final StringBuilder returnHost, final StringBuilder returnPort, final StringBuilder returnToken, ActionCompleteCommand actionCompleteCommand) {
        GetNotificationAccessRequestData getNotificationAccessRequestData = new GetNotificationAccessRequestData();
        getNotificationAccessRequestData.sessionId = sessionId;
        getNotificationAccessRequestData.enterpriseId = enterpriseId;
        if (posId.startsWith("executor#")) {
            getNotificationAccessRequestData.posId = "";
            getNotificationAccessRequestData.asExecutor = true;
        } else {
            getNotificationAccessRequestData.posId = posId;
            getNotificationAccessRequestData.asExecutor = false;
        }
        final StringBuilder returnData = new StringBuilder();
        doAnAPICall("GetNotificationAccess", gson.toJson(getNotificationAccessRequestData), returnData, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                if (returnData.length() == 0) {
                    actionCompleteCommand.onError("Communication error.", 0);
                    return;
                }
                GetNotificationAccessResponseData getNotificationAccessResponseData = gson.fromJson(returnData.toString().substring(7), GetNotificationAccessResponseData.class);
                if (getNotificationAccessResponseData.statusCode == 1) {
                    returnHost.append(getNotificationAccessResponseData.host.replace("http://", "").replace("https://", "").replace("/", ""));
                    returnPort.append(getNotificationAccessResponseData.port);
                    returnToken.append(getNotificationAccessResponseData.token);
                    actionCompleteCommand.onSuccess();
                } else {
                    handleErrorCallback(actionCompleteCommand, getNotificationAccessResponseData);
                }
            }

            @Override
            public void onError(String description, int errorCode) {
            }

        });
    }

    /**
     * Requests the POS scripts and uses only the first script instance. An absent or empty script
     * leaves returnScript empty while still reporting success.
     */
    private void callApiGetPosScripts(final String sessionId, final String enterpriseId, final String posId, final StringBuilder returnScript, ActionCompleteCommand actionCompleteCommand) {
        GetPosScriptsRequestData getScriptsRequestData = new GetPosScriptsRequestData();
        getScriptsRequestData.sessionId = sessionId;
        getScriptsRequestData.enterpriseId = enterpriseId;
        if (posId.startsWith("executor#")) {
            getScriptsRequestData.posId = "";
            getScriptsRequestData.asExecutor = true;
        } else {
            getScriptsRequestData.posId = posId;
            getScriptsRequestData.asExecutor = false;
        }
        final StringBuilder returnData = new StringBuilder();
        doAnAPICall("GetPosScripts", gson.toJson(getScriptsRequestData), returnData, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                if (returnData.length() == 0) {
                    actionCompleteCommand.onError(context.getString(R.string.amapi_com_error), 0);
                    return;
                }
                GetPosScriptsResponseData getScriptsResponseData = gson.fromJson(returnData.toString().substring(7), GetPosScriptsResponseData.class);
                if (getScriptsResponseData.statusCode == 1) {
                    if (getScriptsResponseData.scriptInstances != null && !getScriptsResponseData.scriptInstances.isEmpty() && getScriptsResponseData.scriptInstances.get(0).script != null && !getScriptsResponseData.scriptInstances.get(0).script.isEmpty()) {
                        returnScript.append(getScriptsResponseData.scriptInstances.get(0).script);
                    }
                    actionCompleteCommand.onSuccess();
                } else {
                    handleErrorCallback(actionCompleteCommand, getScriptsResponseData);
                }
            }

            @Override
            public void onError(String description, int errorCode) {
            }

        });
    }

    /**
     * Copies the interval map, keyed as the server sends it, into restrictedBooking; a null map
     * leaves it empty.
     */
    private void callApiGetRestrictedBooking(final String sessionId, final String enterpriseId, final HashMap<String, List<Long[]>> restrictedBooking, ActionCompleteCommand actionCompleteCommand) {
        GetRestrictedBookingRequestData getRestrictedBookingRequestData = new GetRestrictedBookingRequestData();
        getRestrictedBookingRequestData.sessionId = sessionId;
        getRestrictedBookingRequestData.enterpriseId = enterpriseId;
        final StringBuilder returnData = new StringBuilder();
        doAnAPICall("GetRestrictedBooking", gson.toJson(getRestrictedBookingRequestData), returnData, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                if (returnData.length() == 0) {
                    actionCompleteCommand.onError(context.getString(R.string.amapi_com_error), 0);
                    return;
                }
                GetRestrictedBookingResponseData getRestrictedBookingResponseData = gson.fromJson(returnData.toString().substring(7), GetRestrictedBookingResponseData.class);
                if (getRestrictedBookingResponseData.statusCode == 1) {
                    if (getRestrictedBookingResponseData.divisionRestrictedIntervals != null) {
                        restrictedBooking.putAll(getRestrictedBookingResponseData.divisionRestrictedIntervals);
                    }
                    actionCompleteCommand.onSuccess();
                } else {
                    handleErrorCallback(actionCompleteCommand, getRestrictedBookingResponseData);
                }
            }

            @Override
            public void onError(String description, int errorCode) {
            }

        });
    }

    /**
     * Sends the order acceptance status with its optional end time. The outcome only reaches the
     * callback, because the caller has already cleared pausedUntil.
     */
    private void callApiUpdateRestrictedBooking(final String sessionId, final String enterpriseId, final String status, final Long until, ActionCompleteCommand actionCompleteCommand) {
        UpdateRestrictedBookingRequestData updateRestrictedBookingRequestData = new UpdateRestrictedBookingRequestData();
        updateRestrictedBookingRequestData.sessionId = sessionId;
        updateRestrictedBookingRequestData.enterpriseId = enterpriseId;
        updateRestrictedBookingRequestData.orderAcceptanceStatus = status;
        updateRestrictedBookingRequestData.until = until;
        final StringBuilder returnData = new StringBuilder();
        doAnAPICall("UpdateRestrictedBooking", gson.toJson(updateRestrictedBookingRequestData), returnData, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                if (returnData.length() == 0) {
                    actionCompleteCommand.onError(context.getString(R.string.amapi_com_error), 0);
                    return;
                }
                ResponseData responseData = gson.fromJson(returnData.toString().substring(7), ResponseData.class);
                if (responseData.statusCode == 1) {
                    actionCompleteCommand.onSuccess();
                } else {
                    handleErrorCallback(actionCompleteCommand, responseData);
                }
            }

            @Override
            public void onError(String description, int errorCode) {
            }

        });
    }

    /**
     * Requests one exported order and acknowledges the export in the same call. Every item of
     * every returned list is walked. Ids, given files and active flag keys accumulate, while
     * client location, order number, date and client name are overwritten by each item that has
     * them, so the last item wins.
     */
    private void callApiGetOrders(final String sessionId, final String enterpriseId, final String posId, final List<String> returnOrderIds, final List<String> returnGivenFiles, final StringBuilder clientLocation, final HashMap<String, String> enterpriseLocations, final StringBuilder orderNumber, final StringBuilder orderDate, final StringBuilder clientName, final StringBuilder clientAddress, final HashSet<String> activeFlags, ActionCompleteCommand actionCompleteCommand) {
        GetOrdersRequestData getOrdersRequestData = new GetOrdersRequestData();
        getOrdersRequestData.sessionId = sessionId;
        getOrdersRequestData.enterpriseId = enterpriseId;
        if (posId.startsWith("executor#")) {
            getOrdersRequestData.posId = "";
            getOrdersRequestData.asExecutor = true;
        } else {
            getOrdersRequestData.posId = posId;
            getOrdersRequestData.asExecutor = false;
        }
        getOrdersRequestData.singleOrder = true;
        getOrdersRequestData.acknowledgeExport = true;
        final StringBuilder returnData = new StringBuilder();
        doAnAPICall("GetOrders", gson.toJson(getOrdersRequestData), returnData, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                System.out.println("Returned exported orders:"+returnData);
                if (returnData.length() == 0) {
                    actionCompleteCommand.onError(context.getString(R.string.amapi_com_error), 0);
                    return;
                }
                GetOrdersResponseData getOrdersResponseData = gson.fromJson(returnData.toString().substring(7), GetOrdersResponseData.class);
                if (getOrdersResponseData.statusCode == 1) {
                    if (getOrdersResponseData.orders != null) {
                        // The map keys are not used.
                        for (List<MenuInstance> orderList : getOrdersResponseData.orders.values()) {
                            for (MenuInstance orderItem : orderList) {
                                if (orderItem.orderId != null && !orderItem.orderId.isEmpty()) {
                                    returnOrderIds.add(orderItem.orderId);
                                }
                                if (orderItem.activeFlags != null) {
                                    for (HashMap<String, Object> activeFlg : orderItem.activeFlags) {
                                        // Only the key entry of each active flag is kept.
                                        if (activeFlg.get("key") != null) {
                                            activeFlags.add((String) activeFlg.get("key"));
                                        }
                                    }
                                }
                                if (orderItem.exportInfo != null && orderItem.exportInfo.containsKey(GIVEN_FILE_KEY)) {
                                    returnGivenFiles.add(orderItem.exportInfo.get(GIVEN_FILE_KEY));
                                }
                                String clientLoc =  extractClientLocation(orderItem);
                                if (clientLoc != null) {
                                    // Replaced rather than appended, so the builder holds a single
                                    // location.
                                    clientLocation.setLength(0);
                                    clientLocation.append(clientLoc);
                                }
                                // Enterprise locations are merged across items, and equal names
                                // overwrite earlier ones.
                                enterpriseLocations.putAll(extractEnterpriseLocations(orderItem));
                                if (orderItem.orderCounter != null) {
                                    orderNumber.setLength(0);
                                    orderNumber.append(orderItem.orderCounter);
                                }
                                if (orderItem.orderDate != null) {
                                    // orderDate is epoch milliseconds, formatted with the device's
                                    // locale date and time formats joined by a space.
                                    Date d = new Date(orderItem.orderDate);
                                    DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
                                    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
                                    orderDate.setLength(0);
                                    orderDate.append(dateFormat.format(d) + " " + timeFormat.format(d));
                                }
                                // The first and last names are trimmed and joined by a space; a
                                // null first name with last name Lee gives Lee after the final
                                // trim. With neither name, the username is used, or the
                                // anonymous_user string when the username contains anonymous@ or
                                // @anonymous.
                                String firstname = orderItem.firstName;
                                String clientNameBuilder = "";
                                if (firstname != null) {
                                    clientNameBuilder += orderItem.firstName.trim();
                                }
                                if (orderItem.lastName != null) {
                                    clientNameBuilder += " " + orderItem.lastName.trim();
                                }
                                if (clientNameBuilder.trim().isEmpty()) {
                                    if (orderItem.username.trim().contains("anonymous@") || orderItem.username.trim().contains("@anonymous")) {
                                        clientNameBuilder = context.getString(R.string.anonymous_user);
                                    } else {
                                        clientNameBuilder = orderItem.username.trim();
                                    }
                                }
                                clientName.setLength(0);
                                clientName.append(clientNameBuilder.trim());
                            }
                        }
                    }
                    actionCompleteCommand.onSuccess();
                } else {
                    handleErrorCallback(actionCompleteCommand, getOrdersResponseData);
                }
            }

            @Override
            public void onError(String description, int errorCode) {
            }

        });
    }

    /**
     * Fetches a token for the current session. A null token leaves returnToken empty but still
     * reports success.
     */
    private void callApiGetFirebaseToken(final String sessionId, final StringBuilder returnToken, ActionCompleteCommand actionCompleteCommand) {
        GetFirebaseTokenRequestData getFirebaseTokenRequestData = new GetFirebaseTokenRequestData();
        getFirebaseTokenRequestData.sessionId = sessionId;
        final StringBuilder returnData = new StringBuilder();
        doAnAPICall("GetFirebaseToken", gson.toJson(getFirebaseTokenRequestData), returnData, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                if (returnData.length() == 0) {
                    actionCompleteCommand.onError(context.getString(R.string.amapi_com_error), 0);
                    return;
                }
                GetFirebaseTokenResponseData getFirebaseTokenResponseData = gson.fromJson(returnData.toString().substring(7), GetFirebaseTokenResponseData.class);
                if (getFirebaseTokenResponseData.statusCode == 1) {
                    if (getFirebaseTokenResponseData.token != null) {
                        returnToken.append(getFirebaseTokenResponseData.token);
                    }
                    actionCompleteCommand.onSuccess();
                } else {
                    handleErrorCallback(actionCompleteCommand, getFirebaseTokenResponseData);
                }
            }

            @Override
            public void onError(String description, int errorCode) {
            }

        });
    }

    /**
     * Asks for the active flags of the given orders and copies the returned map as is.
     */
    private void callApiGetActiveFlags(HashSet<String> orderIds, final HashMap<String, HashSet<String>> returnActiveFlags, ActionCompleteCommand actionCompleteCommand) {
        GetActiveFlagsRequestData getActiveFlagsRequestData = new GetActiveFlagsRequestData();
        getActiveFlagsRequestData.sessionId = sessionId;
        getActiveFlagsRequestData.enterpriseId = setupData.getEnterpriseId();
        getActiveFlagsRequestData.orderIds = orderIds;
        if (setupData.getPosId().startsWith("executor#")) {
            getActiveFlagsRequestData.asExecutor = true;
        } else {
            getActiveFlagsRequestData.asExecutor = false;
        }

        final StringBuilder returnData = new StringBuilder();
        doAnAPICall("GetActiveFlags", gson.toJson(getActiveFlagsRequestData), returnData, new ActionCompleteCommand() {
            @Override
            public void onSuccess() {
                if (returnData.length() == 0) {
                    actionCompleteCommand.onError(context.getString(R.string.amapi_com_error), 0);
                    return;
                }
                GetActiveFlagsResponseData getActiveFlagsResponseData = gson.fromJson(returnData.toString().substring(7), GetActiveFlagsResponseData.class);
                if (getActiveFlagsResponseData.statusCode == 1) {
                    if (getActiveFlagsResponseData.activeFlags != null) {
                        returnActiveFlags.putAll(getActiveFlagsResponseData.activeFlags);
                    }
                    actionCompleteCommand.onSuccess();
                } else {
                    handleErrorCallback(actionCompleteCommand, getActiveFlagsResponseData);
                }
            }

            public void onError(String description, int errorCode) {
                actionCompleteCommand.onError("", 0);
            }

        });
    }

    /**
     * Passes the server error on. errorName is replaced with localized text for
     * INTERNAL_ERROR_CODE and LOGIN_FAILED_ERROR_CODE; any other code keeps the server's
     * errorName.
     */
    private void handleErrorCallback(ActionCompleteCommand actionCompleteCommand, ResponseData responseData) {
        String description = responseData.errorName;
        switch(responseData.errorCode) {
            case INTERNAL_ERROR_CODE:
                description = context.getString(R.string.amapi_internal_error);
                break;
            case LOGIN_FAILED_ERROR_CODE:
                description = context.getString(R.string.amapi_login_error);
                break;
            default:
                break;
        }
        actionCompleteCommand.onError(description, responseData.errorCode);
    }

    /**
     * Runs the blocking request on a new thread for each call and always calls onSuccess
     * afterwards, even when the request failed and returned an empty string; callers check the
     * length. The callback runs on that thread.
     */
    private void doAnAPICall(final String task, final String payload, final StringBuilder responseReturn, final ActionCompleteCommand actionCompleteCommand) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                responseReturn.append(doAnAPICall(task, payload));
                actionCompleteCommand.onSuccess();
            }
        };
        thread.start();
    }

    /**
     * Posts the form body and returns the response lines joined without line breaks. Any exception
     * is printed and whatever was read so far is returned, which is an empty string when nothing
     * was read. Streams and the connection are closed in every case.
     */
    private String doAnAPICall(final String task, final String payload) {
        String requestResponse = "";
        System.out.println("###################################### Requesting: " + task);
        DataOutputStream wr = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            String urlParameters = createUrlEncodedPayload(task, payload);
            // The query carries the app version, this instance's hash code and, when non-empty,
            // the URL-encoded log text.
            URL url = new URL(baseURL + API_ENDPOINT + "?amPrintVersion="+AMPrintService.getAppVersion(context)+"&amApiInterfaceInstance="+this.hashCode() + (logBuilder.length() > 0?"&log="+URLEncoder.encode(logBuilder.toString(), StandardCharsets.UTF_8.name()):""));
            // The log is cleared as soon as the URL is built, before the request is sent, so it is
            // not resent after a failed request.
            logBuilder.setLength(0);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // The connection attempt waits at most 5 s and each read at most 60 s.
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(CONNECTION_READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            // Every character of the body here is ASCII, so this byte count matches what
            // writeBytes sends.
            conn.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
            wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader rd = new BufferedReader(isr);
            String line;
            while ((line = rd.readLine()) != null) {
                requestResponse = requestResponse + line;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        System.out.println("###################################### Response: " + task);
        return requestResponse;
    }

    /**
     * Only the JSON payload is URL-encoded; the action, version and key are inserted as they are.
     * For the payload {"a":1}, the DATA field becomes %7B%22a%22%3A1%7D.
     */
    private String createUrlEncodedPayload(String task, String payload) throws UnsupportedEncodingException {
        return "ACTION=" + task + "&VERSION=" + API_VERSION + "&KEY=" + API_INTEGRATION_KEY + "&DATA=" + URLEncoder.encode(payload, StandardCharsets.UTF_8.name());
    }

    /**
     * The socket runs on its own thread because createSocketForMessages blocks for the
     * connection's whole life.
     */
    private void startSocketForMessages(final String host, final String port, final String token, final StringBuilder returnMessage, final ActionCompleteCommand actionCompleteCommand) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                setStatus(AMApiInterface.ApiStatus.CONNECTING);
                createSocketForMessages(host, port, token, returnMessage, actionCompleteCommand);
            }
        };
        thread.start();
    }

    /**
     * Connects, sends the token as one line, and reads exactly as many characters as SUCCESS has.
     * On a match it reports CONNECTED, delivers SUCCESS, starts pinging, and then reads
     * null-terminated messages until an exception ends the loop. On a mismatch it reports a
     * handshake failure with HANDSHAKE_FAIL_ERROR_CODE.
     */
    private void createSocketForMessages(String host, String port, String token, StringBuilder returnMessage, ActionCompleteCommand actionCompleteCommand) {
        System.out.println(host);
        System.out.println(port);
        BufferedWriter bw = null;
        BufferedReader br = null;
        Socket connection = null;
        try {
            // Kept in the field so stopService and abortPingCycleForRestart can close it from
            // another thread. That ends the read loop below with an exception, and so with
            // onError, unless a restart has replaced the connection in the meantime.
            connection = socket = new Socket(host, Integer.parseInt(port));
            bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            bw.write(token);
            bw.newLine();
            bw.flush();
            StringBuilder messageBuilder = new StringBuilder();
            // Reading one character at a time lets both loops check for the length, the terminator
            // and the pong text after each character.
            char[] buffer = new char[1];
            do {
                br.read(buffer);
                messageBuilder.append(buffer[0]);
            } while (messageBuilder.length() < SUCCESS_SOCKET_MESSAGE.length());
            System.out.println(messageBuilder.toString());
            if (messageBuilder.toString().equals(SUCCESS_SOCKET_MESSAGE)) {
                returnMessage.setLength(0);
                returnMessage.append(SUCCESS_SOCKET_MESSAGE);
                setStatus(AMApiInterface.ApiStatus.CONNECTED);
                // Delivering SUCCESS runs handleMessage on this thread before pinging starts. The
                // fetches it triggers run on their own threads, so the read loop starts right
                // after.
                actionCompleteCommand.onSuccess();
                startPingCycle(bw);
                messageBuilder = new StringBuilder();
                char character;
                // Messages are terminated by a null character. This loop only ends through an
                // exception, for example when the socket is closed on either side.
                while (true) {
                    // A read of -1 means the server closed its side; throwing sends it down the
                    // same error path as any other socket failure.
                    if (br.read(buffer) == -1) {
                        throw new IOException("Socket closed by the server.");
                    }
                    character = buffer[0];
                    if (character == '\0') {
                        handleSocketMessage(messageBuilder.toString(), returnMessage, actionCompleteCommand);
                        messageBuilder.setLength(0);
                    } else {
                        messageBuilder.append(character);
                    }
                    //pongs are handled even without a terminating null character
                    if (messageBuilder.toString().equals(PONG_MESSAGE)) {
                        // This check runs after every character, so pong is dispatched as soon as
                        // its fourth character arrives. A terminator right after it then
                        // dispatches an empty message, which handleMessage only logs.
                        handleSocketMessage(messageBuilder.toString(), returnMessage, actionCompleteCommand);
                        messageBuilder.setLength(0);
                    }
                }
            } else {
                // A wrong handshake reply is reported through onError, which sets DISCONNECTED and
                // schedules a retry.
                setStatus(AMApiInterface.ApiStatus.DISCONNECTED);
                actionCompleteCommand.onError("Socket handshake failure.", HANDSHAKE_FAIL_ERROR_CODE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A connection that stopService dropped or a restart replaced reports nothing, so
            // its end cannot restart the connection that followed it.
            if (connection == null || connection == socket) {
                actionCompleteCommand.onError("Socket error. " + e.getMessage(), 0);
            }
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            // Only this thread's own socket is closed here; the field may already point to a newer
            // connection.
            if (connection != null) {
                try {
                    connection.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the writer for the timer thread and starts with pongReceived null, so the first ping
     * is not counted as missed. Pings run every PING_PERIOD, the first one PING_PERIOD after the
     * handshake.
     */
    private void startPingCycle(BufferedWriter bw) {
        currentPingCycleWriter = bw;
        pongReceived = null;
        pingTimer = new Timer();
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                doPingAction();
            }
        }, PING_PERIOD, PING_PERIOD);
    }

    /**
     * Each ping first checks the previous one, where false means it went unanswered. For example,
     * the ping at 60 s sets false and a pong sets true, so the 120 s ping passes. If that ping
     * gets no pong, the 180 s run throws and restarts the connection. A write failure on a closed
     * socket takes the same path.
     */
    private void doPingAction() {
        try {
            if (pongReceived != null && !pongReceived) {
                throw new Exception("##### No pong received!");
            }
            lastPingCycle = System.currentTimeMillis();
            pongReceived = false;
            currentPingCycleWriter.write(PING_MESSAGE);
            currentPingCycleWriter.newLine();
            currentPingCycleWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
            abortPingCycleForRestart();
        }
    }

    /**
     * Cancels pinging and closes the socket, which makes the socket thread throw and report an
     * error that also calls retryConnection. Each retryConnection call cancels the retry timer it
     * replaces. When serviceRunning is false, only the closing happens, because retryConnection
     * then returns at once.
     */
    private void abortPingCycleForRestart() {
        try {
            if (pingTimer != null) pingTimer.cancel();
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            if (socket != null) socket.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        retryConnection();
    }

    /**
     * Each of these setters writes into setupData and saves it at once through SetupData.save.
     */
    private void setPosId(String posId) {
        setupData.setPosId(posId);
        setupData.save(context);
    }

    private void setDivisionId(String divisionId) {
        setupData.setDivisionId(divisionId);
        setupData.save(context);
    }

    private void setEnterprise(String enterpriseId, String enterpriseName) {
        setupData.setEnterpriseId(enterpriseId);
        setupData.setEnterpriseName(enterpriseName);
        setupData.save(context);
    }

    private void setAuthData(String username, String password) {
        setupData.setUsername(username);
        setupData.setPassword(password);
        setupData.save(context);
    }

     /**
      * Reuses the caller's single returnMessage builder. onSuccess then runs handleMessage
      * synchronously, so the text is read before the next message overwrites it.
      */
     private void handleSocketMessage(String message, StringBuilder returnMessage, ActionCompleteCommand actionCompleteCommand) {
        returnMessage.setLength(0);
        returnMessage.append(message);
        actionCompleteCommand.onSuccess();
    }

    private void setStatus(AMApiInterface.ApiStatus status) {
        setStatus(status, null);
    }
    /**
     * DISCONNECTED is reported as UNCONFIGURED while setup is not done. A non-null retryTime
     * selects the two-argument callback.
     */
    private void setStatus(AMApiInterface.ApiStatus status, String retryTime) {
        if (status.equals(ApiStatus.DISCONNECTED) && !setupData.isSetupDone()) {
            status = ApiStatus.UNCONFIGURED;
        }
        currentAPIStatus = status;
        if (retryTime != null) {
            onStatusChanged(status, retryTime);
        } else {
            onStatusChanged(status);
        }
    }

    /**
     * Pushed notifications go through the same dispatcher as socket messages, on the caller's
     * thread. A pong text here also counts as answering the current ping.
     */
    public void handleNotification(String rawNotification) {
        handleMessage(new StringBuilder().append(rawNotification));
    }

    /**
     * Checks from a new thread whether pings have stalled. If the last ping is more than two
     * periods old, it pings at once when a ping timer exists and restarts otherwise. With the last
     * ping at 0 and a check at 130 s, 130000 exceeds the 120000 limit, so doPingAction runs and
     * also checks the earlier pong. Nothing happens while the service is stopped or before the
     * first ping.
     */
    public void checkPingCycle() {
        try {
            Thread thread = new Thread() {

                @Override
                public void run() {
                    if (serviceRunning && lastPingCycle != null) {
                        //if last cycle went more than 2 intervals ago, ride on timer or reset ping cycle
                        if (System.currentTimeMillis() - lastPingCycle > PING_PERIOD * 2) {
                            System.out.println("##### Ping cycle missed.");
                            if (pingTimer != null) {
                                doPingAction();
                            } else {
                                abortPingCycleForRestart();
                            }
                        } else {
                            System.out.println("##### Ping cycle checked: OK");
                        }
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            abortPingCycleForRestart();
        }
    }

    /**
     * The response classes extend ResponseData and are filled by Gson by field name from the JSON.
     * enterpriseIds and enterpriseNames are paired by index.
     */
    class AuthenticateResponseData extends ResponseData {
        public List<String> enterpriseIds;
        public List<String> enterpriseNames;
        public String sessionId;
    }

    /**
     * Authentication request body; asExecutor is set when the is_courier resource is true.
     */
    class AuthenticateRequestData {
        public String username;
        public String password;
        public boolean asExecutor = false;
    }

    /**
     * Node of the division tree; callApiGetEnterpriseDivisions reads only two levels.
     */
    class DivisionObject {
        String id;
        String name;
        List<DivisionObject> childDivisions;
    }

    class GetEnterpriseDivisionsResponseData extends ResponseData {
        public ArrayList<DivisionObject> divisionTree;
    }

    class GetEnterpriseDivisionsRequestData {
        public String enterpriseId;
        public String sessionId;
    }

    /**
     * Common response fields. This class reads only statusCode, where 1 means success, and
     * errorCode with errorName on failure.
     */
    class ResponseData {
        public Integer errorCode;
        public String errorName;
        public String message;
        public String description;
        public String value;
        public String property;
        public String action;
        public String status;
        public Integer statusCode;
        public String version;
    }

    /**
     * The default activation type is always overwritten by callApiActivateFlag.
     */
    class ActivateFlagsRequestData {
        public String sessionId;
        public String flagKey;
        public String orderId;
        public String enterpriseId;
        public String flagActivationType = "toggle";
        public boolean asExecutor;
        public String executorEmail;
        public String userGroup;
    }

    class GetEnterpriseFlagsResponseData extends ResponseData {
        public HashMap<String, String> flags;
    }

    class GetEnterpriseFlagsRequestData {
        public String enterpriseId;
        public String sessionId;
        public boolean asExecutor;
    }

    class GetEnterprisePosIdsResponseData extends ResponseData {
        public List<String> posIds;
    }

    class GetEnterprisePosIdsRequestData {
        public String enterpriseId;
        public String sessionId;
    }

    class GetNotificationAccessResponseData extends ResponseData {
        public String host;
        public String port;
        public String token;
    }

    /**
     * Request for socket access; isAMPrint is always sent as true.
     */
    class GetNotificationAccessRequestData {
        public String sessionId;
        public String enterpriseId;
        public String posId;
        public boolean isAMPrint = true;
        public boolean asExecutor = false;
    }

    class GetPosScriptsResponseData extends ResponseData {
        public List<ScriptInstance> scriptInstances;
    }

    class ScriptInstance {
        public String script;
    }

    class GetPosScriptsRequestData {
        public String sessionId;
        public String enterpriseId;
        public String posId;
        public boolean asExecutor;
    }

    /**
     * Orders as lists of item trees; callApiGetOrders ignores the map keys.
     */
    class GetOrdersResponseData extends ResponseData {
        public HashMap<String, List<MenuInstance>> orders;
    }

    /**
     * One node of an order tree. The menuRelation values item, complexItem and enterprise drive
     * extractEnterpriseLocations, and childs holds the nested nodes. orderDate is epoch
     * milliseconds, and each activeFlags entry contributes its key value.
     */
    class MenuInstance {
        public String orderId;
        public Long orderDate;
        public String referencedEnterpriseName;
        public Double referencedEnterpriseLatitude;
        public Double referencedEnterpriseLongitude;
        public String username;
        public String firstName;
        public String lastName;
        public ArrayList<HashMap<String, Object>> activeFlags;
        public List<HashMap<String, String>> extraInfo;
        public String orderCounter;
        public List<MenuInstance> childs;
        public HashMap<String, String> exportInfo;
        public String menuRelation;
    }

    class GetFirebaseTokenResponseData extends ResponseData {
        public String token;
    }

    class GetFirebaseTokenRequestData {
        public String sessionId;
    }

    /**
     * callApiGetOrders always sets singleOrder and acknowledgeExport to true.
     */
    class GetOrdersRequestData {
        public String sessionId;
        public String enterpriseId;
        public String posId;
        public boolean singleOrder;
        public boolean acknowledgeExport;
        public boolean asExecutor;
    }

    class GetActiveFlagsResponseData extends ResponseData {
        public HashMap<String, HashSet<String>> activeFlags;
    }

    class GetActiveFlagsRequestData {
        public String sessionId;
        public String enterpriseId;
        public HashSet<String> orderIds;
        public boolean asExecutor;
    }

    /**
     * until stays null when resuming orders.
     */
    class UpdateRestrictedBookingRequestData {
        public String sessionId;
        public String enterpriseId;
        public String orderAcceptanceStatus;
        public Long until;
    }

    /**
     * ordersPausedUntil reads each Long[] as a start at index 0 and an end at index 1.
     */
    class GetRestrictedBookingResponseData extends ResponseData {
        public HashMap<String, List<Long[]>> divisionRestrictedIntervals;
    }

    class GetRestrictedBookingRequestData {
        public String sessionId;
        public String enterpriseId;
    }

    /**
     * Gson target for accept request and cancel payloads; the fields are filled by name.
     */
    public class NotificationObject {
        private String orderId;
        private String flagKey;
        private String userGroup;
        public NotificationObject() {
        }

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public String getFlagKey() {
            return flagKey;
        }

        public void setFlagKey(String flagKey) {
            this.flagKey = flagKey;
        }

        public String getUserGroup() {
            return userGroup;
        }

        public void setUserGroup(String userGroup) {
            this.userGroup = userGroup;
        }
    }
}
