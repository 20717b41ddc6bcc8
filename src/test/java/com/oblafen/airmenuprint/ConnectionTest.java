package com.oblafen.airmenuprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.oblafen.airmenuprint.AMPrintService.AppStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiStandIn;

/** Connect and show the status, stop and start, retry while the server is away. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        host.launch();
        host.setUpNetworkPrinter(printer.getPort());
        host.saveFlagsAndConnect();
    }

    @Test
    public void connectedStatusStopAndStart() {
        assertEquals("Pizzeria Roma / owner@example.com / POS-1 /  Network Connected", host.status());
        assertTrue(host.shows(R.id.buttonStop));

        host.click(R.id.buttonStop);
        assertTrue(host.screenOf(host.dialog()).contains(host.app.getString(R.string.main_stop_confirmation)));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The icon is waited for first, so the service state asserted next is one the screen
        // already shows.
        host.waitFor("the disconnected status", () -> host.shows(R.id.imageViewConnNotOk));
        assertEquals(AppStatus.DISCONNECTED, host.service.getAppStatus());
        assertTrue(host.status().endsWith(host.app.getString(R.string.status_disconnected)));

        host.click(R.id.buttonStart);
        host.waitFor("the connected status again", () -> host.shows(R.id.imageViewConnOk));
        assertEquals(AppStatus.CONNECTED, host.service.getAppStatus());
    }

    @Test
    public void aLostServerGivesRetryWithSecondsUntilItIsBack() throws Exception {
        server.stop();
        host.waitForText("Retrying in 5 seconds");
        assertTrue(host.shows(R.id.imageViewConnWarning));
        assertEquals(AppStatus.RETRY_CONNECTION, host.service.getAppStatus());
        // each failed attempt waits 1.25 times longer: 5 s, 6.25 s, 7.8 s
        host.waitForText("Retrying in 6 seconds");
        // The expected texts show 6.25 s as 6 and 7.8 s as 7, which is the whole-second part of
        // each delay.
        host.waitForText("Retrying in 7 seconds");

        server = ApiStandIn.start();
        host.waitFor("the connected status again", () -> host.shows(R.id.imageViewConnOk));
        assertEquals(AppStatus.CONNECTED, host.service.getAppStatus());
    }
}
