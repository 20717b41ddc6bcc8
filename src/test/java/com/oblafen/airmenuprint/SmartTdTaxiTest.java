/*
 * Checks the taxi build's bridge between the POS page and a taximeter app, which runs over
 * broadcasts. The test takes the page's "Android" JavaScript interface, calls its three request
 * methods and reads the action of each broadcast they send. It then sends the taximeter's three
 * response broadcasts and reads the script each one makes the page evaluate.
 */
package com.oblafen.airmenuprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.oblafen.airmenuprint.printer.PrinterInterface.PrinterType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/** Taxi build: SmartTD requests from the page, and the taximeter's data back to it. */
@RunWith(RobolectricTestRunner.class)
public class SmartTdTaxiTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        host.launch();
    }

    /**
     * Reads the newest broadcast the app sent and checks that its APP extra names the taxi app;
     * with no broadcast at all, get(-1) throws.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("OblaFen Taxi", last.getStringExtra("APP"));
        return last.getAction();
    }

    @Test
    public void requestsAreBroadcastAndTripDataReachesThePage() {
        // the taxi build has no POS role step
        host.setUpPos(PrinterType.Bypass, null);
        assertEquals("", host.service.getPosRole());
        host.click(R.id.buttonPOSView);
        ShadowWebView page = shadowOf((WebView) host.openPos().findViewById(R.id.webview));
        // Calling these methods from Java does what the page's own calls to window.Android would
        // do.
        POSActivity.JavaScriptInterface android = (POSActivity.JavaScriptInterface) page.getJavascriptInterface("Android");

        android.requestLastTrip();
        assertEquals("external.smartTD.getLastTrip", lastBroadcast());
        android.requestPrint();
        assertEquals("external.smartTD.print", lastBroadcast());
        android.activateGetOnChange();
        assertEquals("external.smartTD.getOnChange", lastBroadcast());

        // the taximeter answers
        host.app.sendBroadcast(new Intent("Taxitronic.LastTripData.Response").putExtra("ID", 7).putExtra("TOTAL_AMOUNT", 1250).putExtra("STATE", "END"));
        // The broadcast is handled only once host.idle runs, so the page's last script is read
        // after that.
        host.idle();
        String trip = page.getLastEvaluatedJavascript();
        // Last-trip extras become a JSON string with camelCase keys, ID to id and TOTAL_AMOUNT to
        // totalAmount; key order is checked only for id, which must come first.
        assertTrue(trip, trip.startsWith("(function(){window.smartTDHandler('SmartTD','{\"id\":7,"));
        assertTrue(trip, trip.contains("\"totalAmount\":1250") && trip.contains("\"state\":\"END\""));

        host.app.sendBroadcast(new Intent("Taxitronic.InTripData.Response").putExtra("TAXIMETER_STATUS", 2));
        host.idle();
        // Status and state responses reach the page as plain labelled text rather than JSON.
        assertEquals("(function(){window.smartTDHandler('SmartTD','Taximeter Status: 2');})()", page.getLastEvaluatedJavascript());

        host.app.sendBroadcast(new Intent("Taxitronic.InStopData.Response").putExtra("STATE", "FREE"));
        host.idle();
        assertEquals("(function(){window.smartTDHandler('SmartTD','State: FREE');})()", page.getLastEvaluatedJavascript());
    }
}
