/*
 * Opens POSActivity through the POS setup with the XPrint printer and the manage role, takes the
 * object registered on its WebView as "Android" and calls it directly, as the page's JavaScript
 * would. Results are read from the last script the WebView evaluated, the printer's job count and
 * bitmaps, Devices.PrintHost names, toasts and cookies.
 */
package com.oblafen.airmenuprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.oblafen.airmenuprint.printer.PrinterInterface.PrinterType;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.IPosPrinterStandIn;
import standin.PaymentAppStandIn;

/** POS build: the JavaScript bridge and payments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Devices.WebViewHost.class, Devices.PrintHost.class})
public class BridgePosTest extends StandInTest {
    private IPosPrinterStandIn ipos;
    private POSActivity pos;
    private POSActivity.JavaScriptInterface android;
    private ShadowWebView page;

    @Before
    public void setUp() throws Exception {
        // These lists are static and shared across tests, so they are cleared before each setup.
        Devices.WebViewHost.loaded.clear();
        Devices.PrintHost.names.clear();
        ipos = Devices.installIPos(host.app);
        host.launch();
        host.setUpPos(PrinterType.XPrint, host.app.getString(R.string.main_pos_role_manage));
        host.click(R.id.buttonPOSView);
        pos = host.openPos();
        page = shadowOf((WebView) pos.findViewById(R.id.webview));
        android = (POSActivity.JavaScriptInterface) page.getJavascriptInterface("Android");
        // Cleared again after opening, so the POS page's own load is not mistaken for a receipt or
        // table page.
        Devices.WebViewHost.loaded.clear();
    }

    private void waitForScript(String script) {
        // Matches only the latest evaluated script exactly, so a script overwritten by a later one
        // is never seen.
        host.waitFor(script, () -> script.equals(page.getLastEvaluatedJavascript()));
    }

    @Test
    public void aPlacedOrderIsPrintedAndReported() throws Exception {
        JsonObject order = AppHost.order("Ana", "Margherita");
        order.addProperty("placedAt", "POS-1");
        String orderId = server.addOrder(order);
        // Once the receipt page is finished, the bridge must print it and call notifyPrintingDone
        // with the same order id.
        android.orderPlaced(orderId, "1");
        host.waitFor("the receipt page", () -> !Devices.WebViewHost.loaded.isEmpty());
        Devices.WebViewHost.finishPage(Devices.WebViewHost.loaded.remove(0), 300);
        waitForScript("(function(){window.notifyPrintingDone('" + orderId + "');})()");
        assertEquals(1, ipos.jobsDone);
    }

    @Test
    public void aPageIsPrintedAsABitmapAndATableHandedToAndroidPrinting() throws Exception {
        android.printUrl("https://127.0.0.1:8089/table.html");
        host.waitFor("the page", () -> !Devices.WebViewHost.loaded.isEmpty());
        host.idle();
        // the page is rendered at the width of the POS page
        Devices.WebViewHost.finishPage(Devices.WebViewHost.loaded.remove(0), 200);
        host.waitFor("the printed page", () -> ipos.jobsDone == 1);
        assertEquals(pos.findViewById(R.id.webview).getWidth(), ipos.bitmaps.get(0).getWidth());
        // The success toast text is compared exactly.
        host.waitFor("the success notice", () -> "Tabela impressa com sucesso".equals(ShadowToast.getTextOfLatestToast()));

        android.printTableContent("<table><tr><td>1</td></tr></table>");
        host.waitFor("the table", () -> !Devices.WebViewHost.loaded.isEmpty());
        // The table HTML reaches the WebView unchanged as the data of loadDataWithBaseURL.
        assertEquals("<table><tr><td>1</td></tr></table>", shadowOf(Devices.WebViewHost.loaded.get(0)).getLastLoadDataWithBaseURL().data);
        // printed once the table has loaded
        host.idle();
        // Nothing is handed to Android printing until the table's page has finished.
        assertTrue(Devices.PrintHost.names.isEmpty());
        Devices.WebViewHost.finishPage(Devices.WebViewHost.loaded.get(0), 100);
        host.waitFor("the print job", () -> Devices.PrintHost.names.contains("Relatório de Tabela"));

        android.goBack();
        assertTrue(pos.isFinishing());
    }

    @Test
    public void aPaymentGoesToThePaymentAppAndItsResultReachesThePage() {
        assertTrue(android.registerAvailablePaymentMethod("card", "payapp://pay"));
        assertFalse(android.registerAvailablePaymentMethod("cash", "no link"));

        PaymentAppStandIn paymentApp = new PaymentAppStandIn();
        // The amount is in cents, so 1250 becomes the query parameter "1250" on the VIEW intent.
        android.startPayment("card", "P1", "O1", 1250, "EUR", "R1");
        Intent payment = shadowOf(pos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payment.getAction());
        assertEquals("1250", payment.getData().getQueryParameter("amount"));
        // The answered link carries payUid P1, which matches the pending payment, so its result is
        // passed to notifyPaymentResult.
        returnTo(paymentApp.answer(payment));
        waitForScript("(function(){window.notifyPaymentResult('card','P1','unpaid');})()");

        // a return link that carries another payment's payUid is ignored
        android.startPayment("card", "P2", "O2", 990, "EUR", "R2");
        Uri returnUrl = Uri.parse(shadowOf(pos).getNextStartedActivity().getData().getQueryParameter("returnUrl"));
        // The appended payUid P9 differs from the pending P2, so handleActivityResume returns
        // early and the page still shows P1's result.
        returnTo(returnUrl.buildUpon().appendQueryParameter("payUid", "P9").appendQueryParameter("result", "paid").build());
        assertEquals("(function(){window.notifyPaymentResult('card','P1','unpaid');})()", page.getLastEvaluatedJavascript());

        // an unknown method answers at once
        android.startPayment("bitcoin", "P3", "O3", 100, "EUR", "R3");
        // "bitcoin" was never registered, so the callback runs with an empty result and no app is
        // opened.
        waitForScript("(function(){window.notifyPaymentResult('bitcoin','P3','');})()");
    }

    @Test
    public void theOAuthReturnIsStoredAsCookies() {
        // The code "abc%20def" is decoded to a space, and the stored cookie holds it as "+".
        returnTo(Uri.parse("com.oblafen.airmenuprint://oauth?code=abc%20def&state=x"));
        String cookies = CookieManager.getInstance().getCookie(((WebView) pos.findViewById(R.id.webview)).getUrl());
        assertTrue(cookies, cookies.contains("oAuthReturn=abc+def"));
        assertTrue(cookies, cookies.contains("oAuthState=com.oblafen.airmenuprint"));
    }

    @Test
    public void valuesAreEscapedForTheScript() {
        host.service.notifyReaderValue("X64XTouchOptical", "it's \\ a\nline");
        // In the script literal a quote becomes \', a backslash becomes \\ and a newline becomes
        // \n, so the text stays one JavaScript string.
        waitForScript("(function(){window.pluSearch('X64XTouchOptical','it\\'s \\\\ a\\nline');})()");
    }

    /** Android brings POSActivity back with the link, as its VIEW filter on the app's scheme does. */
    private void returnTo(Uri link) {
        // The activity is paused before the new intent and resumed after it, as Android does for a
        // running activity. The link is handled on resume.
        host.posController.pause().newIntent(new Intent(Intent.ACTION_VIEW, link)).resume();
        host.idle();
    }
}
