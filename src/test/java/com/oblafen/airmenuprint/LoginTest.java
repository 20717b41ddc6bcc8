package com.oblafen.airmenuprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in, choose the enterprise and the POS. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        host.launch();
    }

    @Test
    public void wrongPasswordShowsTheErrorOnTheLoginScreen() {
        host.login("owner@example.com", "wrong");
        host.waitForText(host.app.getString(R.string.amapi_login_error));
        assertTrue(host.shows(R.id.buttonLogin));
    }

    @Test
    public void oneEnterpriseAndOnePosGoOnByThemselvesToThePrinters() {
        host.login("owner@example.com", "secret");
        host.waitFor("the printer step", () -> host.shows(R.id.buttonPrinter));
        assertEquals("E1", host.service.getEnterpriseId());
        assertEquals("POS-1", host.service.getPos());
    }

    @Test
    public void aFailedPosLookupOfTheOneEnterpriseWaitsForTheUser() {
        // The failure is on during login and off before the click, so the click repeats the lookup
        // for the same enterprise and then succeeds.
        server.fail("GetEnterprisePosIds", true);
        host.login("owner@example.com", "secret");
        host.waitFor("the enterprise step", () -> host.shows(R.id.buttonEnterprise));
        server.fail("GetEnterprisePosIds", false);
        host.click(R.id.buttonEnterprise);
        host.waitFor("the printer step", () -> host.shows(R.id.buttonPrinter));
    }

    @Test
    public void severalEnterprisesAndPosIdsAreListedAndChosen() {
        host.login("chain@example.com", "secret");
        host.waitFor("the enterprise step", () -> host.shows(R.id.buttonEnterprise));
        Spinner enterprises = host.view(R.id.spinnerEnterprise);
        // Enterprises are listed by name, with Burger Bar before Pizzeria Roma.
        assertEquals("Burger Bar", enterprises.getItemAtPosition(0));
        assertEquals("Pizzeria Roma", enterprises.getItemAtPosition(1));

        host.choose(R.id.spinnerEnterprise, "Burger Bar", R.id.buttonEnterprise);
        host.waitFor("the POS step", () -> host.shows(R.id.buttonPOS));
        Spinner posIds = host.view(R.id.spinnerPOS);
        assertEquals("POS-A", posIds.getItemAtPosition(0));
        assertEquals("POS-B", posIds.getItemAtPosition(1));

        host.choose(R.id.spinnerPOS, "POS-B", R.id.buttonPOS);
        host.waitFor("the printer step", () -> host.shows(R.id.buttonPrinter));
        // Choosing Burger Bar sets the service's enterprise id to E2, and its name and POS follow
        // the choices.
        assertEquals("E2", host.service.getEnterpriseId());
        assertEquals("POS-B", host.service.getPos());
        assertEquals("Burger Bar", host.service.getEnterpriseName());
    }
}
