package com.oblafen.airmenuprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.oblafen.airmenuprint.FlagConfiguration.FlagAction;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.NetworkPrinterStandIn;

/** Orders printed automatically, print errors, the alert, push messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderPrintTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        host.launch();
        host.setUpNetworkPrinter(printer.getPort());
    }

    private String lastJob() {
        // Decodes the latest job as UTF-8; it is called only after the test has waited for jobs.
        return new String(printer.getJobs().get(printer.getJobs().size() - 1), StandardCharsets.UTF_8);
    }

    private String history() {
        // History is one string stored under historyLines, and the tests search it for JSON
        // fragments.
        return host.app.getSharedPreferences("History", 0).getString("historyLines", "");
    }

    @Test
    public void anIncomingOrderIsFetchedPrintedAndAddedToHistoryWithTheAlert() {
        host.saveFlagsAndConnect();
        // paused and resumed without being stopped, as by a system dialog
        host.activityController.pause().resume();
        String orderId = server.addOrder(AppHost.order("Ana", "Margherita pizza with extra cheese and basil"));
        // The receipt is the second job, so one job already exists once connected, which matches
        // the count of 1 in the skip test.
        host.waitFor("the receipt", () -> printer.getJobs().size() == 2);
        String receipt = lastJob();
        assertTrue(receipt, receipt.contains("Pizzeria Roma"));
        assertTrue(receipt, receipt.contains("Ana Silva"));
        // wrapped to the 32 columns configured
        assertTrue(receipt, receipt.contains("1 x Margherita pizza with extra \n\rcheese and basil\n\r"));
        // The id returned by addOrder must appear as the orderId field of a history entry.
        assertTrue(history().contains("\"orderId\":\"" + orderId + "\""));
        assertTrue(history().contains("\"clientName\":\"Ana Silva\""));

        // the alert loops until the overlay is tapped
        assertTrue(host.shows(R.id.alertOverlay));
        host.click(R.id.alertOverlay);
        // One tap on the overlay hides it.
        assertFalse(host.shows(R.id.alertOverlay));
    }

    @Test
    public void anOrderWaitingAtConnectIsPrintedThoughTheScriptCheckFails() {
        // The script lookup fails and the order is already waiting before the app connects, and
        // the receipt must still arrive.
        server.fail("GetPosScripts", true);
        server.addOrder(AppHost.order("Ana", "Margherita"));
        host.saveFlagsAndConnect();
        host.waitFor("the receipt", () -> printer.getJobs().size() == 2);
    }

    @Test
    public void anOrderWithAnAutoSkipFlagIsNotPrinted() {
        host.addFlagLine("Cancelled", FlagAction.AUTO_SKIP);
        host.saveFlagsAndConnect();
        JsonObject cancelled = AppHost.order("Rui", "Calzone");
        JsonArray flags = new JsonArray();
        flags.add("cancelled");
        cancelled.add("activeFlags", flags);
        String skipped = server.addOrder(cancelled);
        // The wait is on history rather than the printer, because a skipped order adds no job.
        host.waitFor("the order in history", () -> history().contains(skipped));
        // the next order is handled, so the skipped one was done with
        String next = server.addOrder(AppHost.order("Eva", "Lasagne"));
        host.waitFor("the next order's prompt", () -> host.prompt() != null);
        assertTrue(history().contains(next));
        // Still the single job from connecting: Calzone was skipped, and Lasagne waits at its
        // prompt.
        assertEquals(1, printer.getJobs().size());
    }

    @Test
    public void aFailedPrintIsRetriedThenOfferedToRetryOrSkip() throws Exception {
        host.saveFlagsAndConnect();
        int port = printer.getPort();
        printer.stop();
        server.addOrder(AppHost.order("Ana", "Margherita"));
        host.waitFor("the print error dialog", () -> host.dialog() != null && host.screenOf(host.dialog()).contains("could not be printed"));

        printer = new NetworkPrinterStandIn(port);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("the retried receipt", () -> printer.getJobs().size() == 1);
        assertTrue(lastJob().contains("Margherita"));

        printer.stop();
        server.addOrder(AppHost.order("Rui", "Calzone"));
        host.waitFor("the second print error", () -> host.dialog() != null && host.screenOf(host.dialog()).contains("could not be printed"));
        // The negative button skips the order instead of retrying it.
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        host.waitFor("the dialog to close", () -> host.dialog() == null);

        // skipped: the next order is handled again; with no UI the error is a notification
        host.activityController.pause();
        server.addOrder(AppHost.order("Eva", "Lasagne"));
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // The notification is looked up by the service's alert notification id.
        host.waitFor("the error notification", () -> shadowOf(notifications).getNotification(AMPrintService.ALERT_NOTIFICATION_ID) != null);
    }

    @Test
    public void aPushedAlertIsHandledLikeTheSocketMessage() {
        host.saveFlagsAndConnect();
        // without the socket, only the push tells of the new order
        host.click(R.id.buttonStop);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("the disconnected status", () -> host.shows(R.id.imageViewConnNotOk));
        server.addOrder(AppHost.order("Ana", "Margherita"));

        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class);
        NotificationService push = controller.get();
        // a push without alert data ends like an unknown message, with no thread of the app failing
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // For the rest of the test, an exception that escapes any thread is collected instead of
        // being reported; the finally block puts the previous handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        try {
            // the pushes come as the messaging service starts, before its binding completes
            new Handler(Looper.getMainLooper()).post(() -> {
                // The first push carries no alert extra, and the second asks for
                // ApiAction_GetOrders.
                push.onStartCommand(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "server"), 0, 1);
                push.onStartCommand(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "server").putExtra("alert", "ApiAction_GetOrders"), 0, 1);
            });
            controller.create();
            // As in the first test, the order's receipt is the second job.
            host.waitFor("the receipt", () -> printer.getJobs().size() == 2);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The collected errors are the assertion message, so a failure shows what was thrown.
        assertTrue(uncaught.toString(), uncaught.isEmpty());
        assertTrue(lastJob().contains("Margherita"));
    }
}
