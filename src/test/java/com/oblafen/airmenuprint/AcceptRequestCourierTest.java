/*
 * Drives the courier build through order accept requests for enterprise E1. setUp logs in, saves
 * the flags, connects and adds two orders. Each test then pushes request or cancel messages and
 * checks the accept dialog, what the server recorded and, with the activity paused, the posted
 * notification.
 */
package com.oblafen.airmenuprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Courier build: order accept requests. */
@RunWith(RobolectricTestRunner.class)
public class AcceptRequestCourierTest extends StandInTest {
    /**
     * Order ids returned by server.addOrder in setUp, used as the orderId of pushed requests.
     */
    private String first;
    private String second;

    @Before
    public void setUp() throws Exception {
        host.launch();
        host.login("courier@example.com", "secret");
        // The flag configuration must be showing before saveFlagsAndConnect presses its save
        // button.
        host.waitFor("the flag configuration", () -> host.shows(R.id.flagConfigurationView));
        host.saveFlagsAndConnect();
        first = server.addOrder(placedForTheCourier());
        second = server.addOrder(placedForTheCourier());
    }

    /** Orders the courier does not fetch, so no prompt covers the dialog. */
    private static JsonObject placedForTheCourier() {
        JsonObject order = AppHost.order("Ana", "Margherita");
        order.addProperty("placedAt", "executor#courier@example.com");
        return order;
    }

    private void request(String kind, String orderId, String flag) {
        // Builds, for kind "Request", order "O1" and flag "delivered":
        // ApiAction_OrderAcceptRequest_{"orderId":"O1","flagKey":"delivered","userGroup":"couriers"}.
        // The values are concatenated without escaping, so they must contain no quotes.
        server.push("E1", "ApiAction_OrderAccept" + kind + "_{\"orderId\":\"" + orderId + "\",\"flagKey\":\"" + flag + "\",\"userGroup\":\"couriers\"}");
    }

    @Test
    public void acceptTakesTheFlagAndDropsTheOtherRequests() {
        request("Request", first, "delivered");
        host.waitFor("the accept dialog", () -> host.shows(R.id.acceptDialog));
        assertEquals("Pizzeria Roma asks you to take an order.", ((TextView) host.view(R.id.acceptMessage)).getText().toString());
        // A second request arrives while the first dialog is open; accepting the first must leave
        // this order without the flag.
        request("Request", second, "delivered");

        host.click(R.id.acceptButton);
        host.waitFor("the accepted notice", () -> host.dialog() != null && host.screenOf(host.dialog()).contains("Order accepted."));
        // The executor is recorded as the username and the user group joined by " / ".
        assertEquals("courier@example.com / couriers", server.executorOf(first, "delivered"));
        assertFalse(server.activeFlags(second).contains("delivered"));
        host.waitFor("the dialog to close", () -> !host.shows(R.id.acceptDialog));

        // an order somebody else took: nothing is left to accept
        request("Request", first, "delivered");
        // The first order already has its flag taken, so accepting again gives the unable notice.
        host.waitFor("the accept dialog", () -> host.shows(R.id.acceptDialog));
        host.click(R.id.acceptButton);
        host.waitFor("the unable notice", () -> host.dialog() != null && host.screenOf(host.dialog()).contains(host.app.getString(R.string.order_accept_request_unable)));
    }

    @Test
    public void refuseIgnoresTheRequestCancelHidesItAndWithNoUiANotificationIsPosted() {
        request("Request", first, "delivered");
        host.waitFor("the accept dialog", () -> host.shows(R.id.acceptDialog));
        host.click(R.id.refuseButton);
        // Checked without waiting: refusing closes the dialog within the click.
        assertFalse(host.shows(R.id.acceptDialog));

        // the refused request is ignored for 5 minutes; another one is shown
        request("Request", first, "delivered");
        // Asks for a different flag, so it is not covered by the refusal of the first request.
        request("Request", second, "paid");
        host.waitFor("the other request", () -> host.shows(R.id.acceptDialog));
        // Cancelling the request on screen removes its dialog.
        request("Cancel", second, "paid");
        host.waitFor("the cancelled request to go", () -> !host.shows(R.id.acceptDialog));

        // With the activity paused there is no UI, so the next request goes to a notification and
        // stays pending in the service.
        host.activityController.pause();
        request("Request", second, "delivered");
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        host.waitFor("the notification", () -> shadowOf(notifications).getNotification(AMPrintService.ALERT_ORDER_ACCEPT_NOTIFICATION_ID) != null);
        assertTrue(host.service.hasOrderAcceptRequests());
    }
}
