/*
 * Runs the app with an executor account, using WebViewHost for WebViews and native graphics. The
 * first test sees the owner's login refused. It then checks that the executor setup takes a fixed
 * POS id and the bypass printer. Finally it follows keep-alive, sign-in, location and offline
 * writes through log lines under Firebase tags. The second test adds an order with nested
 * enterprise entries and checks which navigation buttons the prompt offers and the intents they
 * start.
 */
package com.oblafen.airmenuprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;

import com.oblafen.airmenuprint.printer.PrinterInterface.PrinterType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Courier build: executor login, location and keep-alive, and the prompt's navigation links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Devices.WebViewHost.class})
public class ExecutorCourierTest extends StandInTest {
    /** Base64 of courier@example.com, without padding, as the database paths use it. */
    private static final String COURIER = "Y291cmllckBleGFtcGxlLmNvbQ";

    @Before
    public void setUp() throws Exception {
        // The list is static, so pages left by earlier tests are cleared before launch.
        Devices.WebViewHost.loaded.clear();
        host.launch();
    }

    // True once any line logged under the tag contains the text; ShadowLog keeps the app's Log
    // calls, which is how the database and auth writes are seen.
    private boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    private void setUpAsExecutor() {
        host.login("courier@example.com", "secret");
        // executor POS id and the bypass printer are taken by themselves
        host.waitFor("the flag configuration", () -> host.shows(R.id.flagConfigurationView));
        host.saveFlagsAndConnect();
    }

    @Test
    public void anExecutorIsSetUpGoesOnlineWithLocationAndKeepAliveAndGoesOffline() {
        host.login("owner@example.com", "secret");
        // The owner account gets the login error here, so only the executor account logged in
        // below goes on.
        host.waitForText(host.app.getString(R.string.amapi_login_error));

        setUpAsExecutor();
        assertEquals("executor#courier@example.com", host.service.getPos());
        assertEquals(PrinterType.Bypass, host.service.getPrinterType());

        // Only the path is matched up to "= ", so any keep-alive value passes; the offline check
        // below looks for the value 1 on the same path.
        host.waitFor("the keep-alive", () -> logged("FirebaseDatabase", "EnterpriseUserKeepAlive/" + COURIER + "/E1 = "));
        host.waitFor("the sign-in", () -> logged("FirebaseAuth", "signed in with custom token custom-"));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.7);
        here.setLongitude(-9.1);
        // The shadowed LocationManager delivers the fix, and the write is expected as
        // latitude,longitude with the values exactly as set.
        shadowOf(host.app.getSystemService(LocationManager.class)).simulateLocation(here);
        host.waitFor("the location", () -> logged("FirebaseDatabase", "LocationTracking/" + COURIER + " = 38.7,-9.1"));

        host.click(R.id.buttonStop);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("the courier offline", () -> logged("FirebaseDatabase", "EnterpriseUserKeepAlive/" + COURIER + "/E1 = 1"));
    }

    @Test
    public void thePromptNavigatesToTheClientAndToEachEnterpriseOfTheOrder() throws Exception {
        setUpAsExecutor();
        JsonObject order = AppHost.order("Ana", "Margherita");
        order.addProperty("latitude", "38.71");
        order.addProperty("longitude", "-9.14");
        JsonArray items = order.getAsJsonArray("items");
        // an enterprise inside the order with its own item, and one with no location
        items.add(enterprise("Bakery", 38.75, -9.15));
        // With coordinates 0,0 this enterprise gets no navigation button, as asserted below.
        items.add(enterprise("Kiosk", 0, 0));
        server.addOrder(order);
        host.waitFor("the receipt page", () -> !Devices.WebViewHost.loaded.isEmpty());
        // The receipt page is removed from the list and finished with a height of 300 before the
        // test looks for the prompt.
        Devices.WebViewHost.finishPage(Devices.WebViewHost.loaded.remove(0), 300);
        // A label is the nav string, a space, then "client" or an enterprise name; the order's own
        // enterprise, Pizzeria Roma, gets a button too.
        String nav = host.app.getString(R.string.order_promp_nav) + " ";
        host.waitFor("the navigation buttons", () -> host.prompt() != null && host.promptButton(nav + "client") != null);
        assertTrue(host.promptButton(nav + "Bakery") != null && host.promptButton(nav + "Pizzeria Roma") != null);
        assertEquals(null, host.promptButton(nav + "Kiosk"));

        Button bakery = host.promptButton(nav + "Bakery");
        bakery.performClick();
        // getNextStartedActivity takes the intent off the queue, so each click's intent is read
        // exactly once.
        Intent navigation = shadowOf(host.activityController.get()).getNextStartedActivity();
        // The URI carries the enterprise's coordinates as given, 38.75,-9.15.
        assertEquals("google.navigation:q=38.75,-9.15", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        host.promptButton(nav + "client").performClick();
        assertEquals("google.navigation:q=38.71,-9.14", shadowOf(host.activityController.get()).getNextStartedActivity().getDataString());
    }

    // Wraps one Bread item in an enterprise entry tagged by menuRelation; its coordinates are
    // added as numbers, while the order's own are strings.
    private static JsonObject enterprise(String name, double latitude, double longitude) {
        JsonObject item = new JsonObject();
        item.addProperty("name", "Bread");
        item.addProperty("menuRelation", "item");
        JsonArray childs = new JsonArray();
        childs.add(item);
        JsonObject enterprise = new JsonObject();
        enterprise.addProperty("menuRelation", "enterprise");
        enterprise.addProperty("referencedEnterpriseName", name);
        enterprise.addProperty("referencedEnterpriseLatitude", latitude);
        enterprise.addProperty("referencedEnterpriseLongitude", longitude);
        enterprise.add("childs", childs);
        return enterprise;
    }
}
