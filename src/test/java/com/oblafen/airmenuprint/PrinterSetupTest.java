package com.oblafen.airmenuprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.oblafen.airmenuprint.printer.PrinterInterface.PrinterType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Printer setup for the network and bypass printers. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSetupTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        host.launch();
        host.login("owner@example.com", "secret");
        // Login is asynchronous, so nothing on the printer step is touched until its button is
        // shown.
        host.waitFor("the printer step", () -> host.shows(R.id.buttonPrinter));
    }

    @Test
    public void onlySupportedTypesAreListed() {
        Spinner types = host.view(R.id.spinnerPrinterType);
        List<String> listed = new ArrayList<>();
        // Collects every spinner entry as text so that each type is checked by its display name.
        for (int i = 0; i < types.getCount(); i++) {
            listed.add(types.getItemAtPosition(i).toString());
        }
        // Network and bypass need no extra hardware or service, so both must be offered.
        assertTrue(listed.contains(PrinterType.Network.getDisplayName(host.app)));
        assertTrue(listed.contains(PrinterType.Bypass.getDisplayName(host.app)));
        // no iPOS service installed and no USB device attached here
        assertFalse(listed.contains(PrinterType.XPrint.getDisplayName(host.app)));
        assertFalse(listed.contains(PrinterType.Usb.getDisplayName(host.app)));
        assertFalse(listed.contains(PrinterType.XTouch.getDisplayName(host.app)));
    }

    @Test
    public void networkFormIsValidatedThenTheTestPrintReachesThePrinterAndTheSetupIsSaved() {
        host.choose(R.id.spinnerPrinterType, PrinterType.Network.getDisplayName(host.app), R.id.buttonPrinter);
        // Choosing the network type must build one field per configuration key, each found by its
        // tag.
        for (String key : new String[]{"NUM_OF_CHAR_COLS", "IP", "PORT"}) {
            assertNotNull(key, host.view(R.id.linearLayoutPrinterConfigurations).findViewWithTag(key));
        }

        // Eight columns is refused with a message, and the empty job list shows that validation
        // runs before anything is sent to the printer.
        host.configure("NUM_OF_CHAR_COLS", "8");
        host.configure("IP", "127.0.0.1");
        host.configure("PORT", String.valueOf(printer.getPort()));
        host.click(R.id.buttonPrinterConfigurations);
        host.waitForText("must be a number larger than 8");
        assertTrue(printer.getJobs().isEmpty());

        // Every round sets all three fields again, so no round relies on what the form kept from
        // the one before it. Here only the port is missing, which must be reported as a required
        // field.
        host.configure("NUM_OF_CHAR_COLS", "32");
        host.configure("IP", "127.0.0.1");
        host.configure("PORT", "");
        host.click(R.id.buttonPrinterConfigurations);
        host.waitForText("Configuration field 'PORT' is required.");

        host.configure("NUM_OF_CHAR_COLS", "32");
        host.configure("IP", "127.0.0.1");
        host.configure("PORT", String.valueOf(printer.getPort()));
        // With a valid form, exactly one job, the test string, reaches the printer before the flag
        // step shows. The saved setup then holds the network type and the port as typed.
        host.click(R.id.buttonPrinterConfigurations);
        host.waitFor("the flag configuration", () -> host.shows(R.id.flagConfigurationView));
        assertEquals(1, printer.getJobs().size());
        assertEquals(host.app.getString(R.string.printer_interface_test_string), new String(printer.getJobs().get(0), StandardCharsets.UTF_8));
        SetupData saved = SetupData.load(host.app);
        assertEquals(PrinterType.Network, saved.getPrinterType());
        assertEquals(String.valueOf(printer.getPort()), saved.getPrinterConfigurations().get("PORT"));
    }

    @Test
    public void aPrinterThatDoesNotAnswerIsRefused() throws Exception {
        printer.stop();
        host.choose(R.id.spinnerPrinterType, PrinterType.Network.getDisplayName(host.app), R.id.buttonPrinter);
        host.configure("NUM_OF_CHAR_COLS", "32");
        host.configure("IP", "127.0.0.1");
        host.configure("PORT", String.valueOf(printer.getPort()));
        host.click(R.id.buttonPrinterConfigurations);
        host.waitForText("Unable to connect and test the printer.");
        // A failed test print must leave no printer type saved.
        assertEquals(null, SetupData.load(host.app).getPrinterType());
    }

    @Test
    public void bypassNeedsNoConfiguration() {
        // Bypass has no form: choosing it goes straight to the flag configuration and saves the
        // type.
        host.choose(R.id.spinnerPrinterType, PrinterType.Bypass.getDisplayName(host.app), R.id.buttonPrinter);
        host.waitFor("the flag configuration", () -> host.shows(R.id.flagConfigurationView));
        assertEquals(PrinterType.Bypass, SetupData.load(host.app).getPrinterType());
    }
}
