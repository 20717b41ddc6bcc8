/*
 * Checks flag setup both through the UI and through a server script. Lines are added, one is
 * deleted, and the saved SetupData is read back. A lone line view is built to see how it reads
 * back a saved action and a flag it no longer offers. Choosing automatic printing saves no flags.
 * A script for enterprise E1 fills in the flags and the alert setting without showing the flag
 * view, and a pushed script action replaces them.
 */
package com.oblafen.airmenuprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.oblafen.airmenuprint.FlagConfiguration.FlagAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/** Flag configuration: the flags come from GetEnterpriseFlags or from a configuration script. */
@RunWith(RobolectricTestRunner.class)
public class FlagConfigurationTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        host.launch();
    }

    @Test
    public void enterpriseFlagsAreConfiguredAddedDeletedAndSaved() {
        host.setUpNetworkPrinter(printer.getPort());
        host.addFlagLine("Ready", FlagAction.PRINT);
        host.addFlagLine("Delivered", FlagAction.SKIP);
        host.addFlagLine("Cancelled", FlagAction.AUTO_SKIP);
        ViewGroup lines = host.view(R.id.linearLayoutFlags);
        // the divider, then one line per flag; deleting the last one removes it
        assertEquals(4, lines.getChildCount());
        lines.getChildAt(3).findViewById(R.id.buttonDelete).performClick();
        assertEquals(3, lines.getChildCount());

        host.saveFlagsAndConnect();
        List<FlagConfiguration> saved = SetupData.load(host.app).getFlagConfigurations();
        // The deleted line is not saved, and the keys appear in lower case next to the names Ready
        // and Delivered.
        assertEquals(2, saved.size());
        assertEquals("ready", saved.get(0).getFlagKey());
        assertEquals(FlagAction.PRINT, saved.get(0).getFlagAction());
        assertEquals("delivered", saved.get(1).getFlagKey());
        assertEquals(FlagAction.SKIP, saved.get(1).getFlagAction());
        // The test never picks a handling type, and PROMPT is what gets saved along with the
        // flags.
        assertEquals(SetupData.OrderHandlingType.PROMPT, SetupData.load(host.app).getOrderHandlingType());
    }

    /** A line as the view builds it from a saved configuration. */
    private FlagConfiguration readBack(String flagKey, FlagAction action) {
        // Only ready and cancelled are offered, so a saved key of removed matches none of the
        // spinner's flags.
        HashMap<String, String> available = new HashMap<>();
        available.put("ready", "Ready");
        available.put("cancelled", "Cancelled");
        FlagConfiguration saved = new FlagConfiguration();
        saved.setFlagKey(flagKey);
        saved.setFlagAction(action);
        // The anonymous subclass makes onDeletePressed do nothing, and only the line's read-back
        // configuration is used.
        return new FlagConfigurationLineView(host.activityController.get(), available, saved) {
            @Override
            public void onDeletePressed(View view) {
            }
        }.getFlagConfiguration();
    }

    @Test
    public void aLineReadsBackItsActionAndAFlagNoLongerOfferedAsTheFlagShown() {
        assertEquals(FlagAction.AUTO_SKIP, readBack("cancelled", FlagAction.AUTO_SKIP).getFlagAction());
        assertEquals(FlagAction.SKIP, readBack("cancelled", FlagAction.SKIP).getFlagAction());
        // the spinner shows the first flag by name
        assertEquals("cancelled", readBack("removed", FlagAction.PRINT).getFlagKey());
    }

    @Test
    public void printAutomaticallyKeepsNoFlagsAddedInPromptMode() {
        host.setUpNetworkPrinter(printer.getPort());
        host.addFlagLine("Ready", FlagAction.PRINT);
        ((Spinner) host.view(R.id.spinnerOnReceive)).setSelection(SetupData.OrderHandlingType.PRINT_AUTOMATICALLY.ordinal());
        host.idle();
        host.saveFlagsAndConnect();
        // The Ready line added above is not kept, because with automatic printing the saved flag
        // list is empty.
        assertTrue(SetupData.load(host.app).getFlagConfigurations().isEmpty());
        assertEquals(SetupData.OrderHandlingType.PRINT_AUTOMATICALLY, SetupData.load(host.app).getOrderHandlingType());
    }

    @Test
    public void aConfigurationScriptReplacesTheFlagsAndAlertSettings() {
        server.setScript("E1", "{\"availableFlags\":[{\"flagKey\":\"ready\",\"flagName\":\"Ready\",\"flagAction\":\"PRINT_AND_SKIP\"}],\"riseAlert\":false}");
        host.login("owner@example.com", "secret");
        host.waitFor("the printer step", () -> host.shows(R.id.buttonPrinter));
        host.choose(R.id.spinnerPrinterType, host.app.getString(R.string.printer_interface_bypass), R.id.buttonPrinter);
        // the script configures the flags, so the view is skipped and the service connects
        host.waitFor("the connected status", () -> host.shows(R.id.imageViewConnOk));
        assertFalse(host.shows(R.id.flagConfigurationView));
        SetupData saved = SetupData.load(host.app);
        assertEquals("ready", saved.getFlagConfigurations().get(0).getFlagKey());
        assertEquals(FlagAction.PRINT_AND_SKIP, saved.getFlagConfigurations().get(0).getFlagAction());
        assertFalse(saved.isRiseAlert());

        // a new script pushed on the socket replaces them again
        server.setScript("E1", "{\"availableFlags\":[{\"flagKey\":\"delivered\",\"flagName\":\"Delivered\",\"flagAction\":\"SKIP\"}],\"riseAlert\":true}");
        // The pushed action is followed by a wait on the saved key, not a fixed delay, until the
        // new script's flag has been stored.
        server.push("E1", "ApiAction_GetPosScripts");
        host.waitFor("the new script", () -> "delivered".equals(SetupData.load(host.app).getFlagConfigurations().get(0).getFlagKey()));
        assertTrue(SetupData.load(host.app).isRiseAlert());
        // One flag remains, so delivered replaced ready instead of being added to it.
        assertEquals(1, SetupData.load(host.app).getFlagConfigurations().size());
    }
}
