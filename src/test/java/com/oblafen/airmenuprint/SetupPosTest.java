package com.oblafen.airmenuprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.Spinner;

import com.oblafen.airmenuprint.printer.PrinterInterface.PrinterType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** POS build: division, POS role, the POS screen. */
@RunWith(RobolectricTestRunner.class)
public class SetupPosTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        host.launch();
    }

    @Test
    public void divisionsAreListedAsParentAndChildAndChosen() {
        host.login("chain@example.com", "secret");
        // choose picks the spinner entry and presses that step's button, so each waitFor checks
        // that the wizard has moved on to the next step.
        host.waitFor("the enterprise step", () -> host.shows(R.id.buttonEnterprise));
        host.choose(R.id.spinnerEnterprise, "Burger Bar", R.id.buttonEnterprise);
        host.waitFor("the POS step", () -> host.shows(R.id.buttonPOS));
        host.choose(R.id.spinnerPOS, "POS-B", R.id.buttonPOS);
        host.waitFor("the division step", () -> host.shows(R.id.buttonDivision));
        Spinner divisions = host.view(R.id.spinnerDivision);
        // only second-level divisions, "parent - child", sorted; Kitchen has no child and is left out
        assertEquals(2, divisions.getCount());
        assertEquals("Bar - Counter", divisions.getItemAtPosition(0));
        assertEquals("Bar - Terrace", divisions.getItemAtPosition(1));
        host.choose(R.id.spinnerDivision, "Bar - Terrace", R.id.buttonDivision);
        host.waitFor("the printer step", () -> host.shows(R.id.buttonPrinter));
        // The service keeps the division's id, not the "Bar - Terrace" label shown in the spinner.
        assertEquals("D22", host.service.getDivisionId());
    }

    @Test
    public void aFailedDivisionLookupOfTheOnePosWaitsForTheUser() {
        // While the lookup fails, login stops at the POS step instead of going on; the failure is
        // switched off before the click, so the user's press then gets through to the printer
        // step.
        server.fail("GetEnterpriseDivisionIds", true);
        host.login("owner@example.com", "secret");
        host.waitFor("the POS step", () -> host.shows(R.id.buttonPOS));
        server.fail("GetEnterpriseDivisionIds", false);
        host.click(R.id.buttonPOS);
        host.waitFor("the printer step", () -> host.shows(R.id.buttonPrinter));
    }

    @Test
    public void theRolesMapToTheirPages() {
        host.setUpPos(PrinterType.Bypass, host.app.getString(R.string.main_pos_role_manage));
        // The manage role stores Front.html as its page, unlike the place role, which stores an
        // empty name.
        assertEquals("D11", host.service.getDivisionId());
        assertEquals("Front.html", host.service.getPosRole());
        assertTrue(host.shows(R.id.buttonPOSView));
        // POS builds have neither pause nor flags
        assertFalse(host.shows(R.id.buttonPause));
    }

    @Test
    public void thePosButtonOpensThePageWithTheSessionCookies() {
        host.setUpPos(PrinterType.Bypass, host.app.getString(R.string.main_pos_role_place));
        // With the empty role page the loaded URL carries no page path, only the r and divisionId
        // query.
        assertEquals("", host.service.getPosRole());
        host.click(R.id.buttonPOSView);
        Intent started = shadowOf(host.activityController.get()).peekNextStartedActivity();
        assertEquals(POSActivity.class.getName(), started.getComponent().getClassName());
        POSActivity pos = host.openPos();
        String url = "http://127.0.0.1:8089/?r=E1&divisionId=D11";
        // The page loads over https, while the cookie check reads the http form of the same
        // address.
        assertEquals("https://127.0.0.1:8089/?r=E1&divisionId=D11", shadowOf((android.webkit.WebView) pos.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(url).contains("JSESSIONID=" + host.service.getSessionId()));
    }

    @Test
    public void theTimerOpensThePosScreenUnlessTheScreenIsTouched() {
        host.setUpPos(PrinterType.Bypass, host.app.getString(R.string.main_pos_role_place));
        // Setting up the place role shows a toast about the 15-second countdown; the waitFor
        // passes only once the timer has started POSActivity.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("15 seconds"));
        host.waitFor("the POS screen after 15 s", () -> shadowOf(host.activityController.get()).peekNextStartedActivity() != null);

        // Taking the started intent clears it. The service is then stopped and started again,
        // which begins a new countdown, and a touch on the main layout cancels that countdown with
        // this toast.
        shadowOf(host.activityController.get()).getNextStartedActivity();
        host.click(R.id.buttonStop);
        host.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        host.waitFor("the disconnected status", () -> host.shows(R.id.buttonStart));
        host.click(R.id.buttonStart);
        host.waitFor("the connected status", () -> host.shows(R.id.imageViewConnOk));
        host.click(R.id.constraintLayoutMain);
        assertEquals("Opening Order Screen Cancelled", ShadowToast.getTextOfLatestToast());
    }
}
