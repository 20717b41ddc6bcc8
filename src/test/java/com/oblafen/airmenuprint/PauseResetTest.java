package com.oblafen.airmenuprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.oblafen.airmenuprint.AMPrintService.AppStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pause and continue orders, reset. */
@RunWith(RobolectricTestRunner.class)
public class PauseResetTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        host.launch();
        host.setUpNetworkPrinter(printer.getPort());
        host.saveFlagsAndConnect();
    }

    @Test
    public void pauseUntilAChosenTimeThenContinue() {
        host.click(R.id.buttonPause);
        // entry 0 is "no", entry 1 the first half hour to come
        host.dialog().getListView().performItemClick(null, 1, 1);
        host.waitFor("the paused status", () -> host.shows(R.id.buttonPlay) && host.shows(R.id.imageViewConnPaused));
        assertTrue(host.status(), host.status().contains("Paused until"));
        assertFalse(host.shows(R.id.buttonPause));

        // Continuing needs a confirmation, so the play button alone does not end the pause.
        host.click(R.id.buttonPlay);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("the connected status", () -> host.shows(R.id.buttonPause) && host.shows(R.id.imageViewConnOk));
        assertTrue(host.status(), host.status().endsWith(host.app.getString(R.string.status_connected)));
    }

    @Test
    public void overlappingPausesAreChainedAndPastOrLaterOnesAreNot() {
        // Of the four periods, the one at now+3h..now+4h lies ahead and the one at now-3h..now-2h
        // is over. The one at now-h..now+h is running, and the one at now+h/2..now+2h starts
        // inside it, so the two join and the pause lasts until now+2h. The later period is not
        // joined, because it starts an hour after that end.
        long now = System.currentTimeMillis();
        long hour = 3600_000L;
        server.pause("E1", now + 3 * hour, now + 4 * hour);
        server.pause("E1", now - 3 * hour, now - 2 * hour);
        server.pause("E1", now - hour, now + hour);
        server.pause("E1", now + hour / 2, now + 2 * hour);
        server.push("E1", "ApiAction_GetRestrictedBooking");
        // The expected time uses the app's own time format, so the check holds whatever clock
        // style the locale uses.
        String until = android.text.format.DateFormat.getTimeFormat(host.app).format(now + 2 * hour);
        host.waitFor("the chained pause", () -> host.status().contains("Paused until " + until));
    }

    /**
     * The code is the first run of four digits on the dialog's screen. A wrong attempt prefixes it
     * with "x", so the typed text can never equal the code.
     */
    private void resetWith(boolean rightCode) {
        host.click(R.id.buttonReset);
        Matcher code = Pattern.compile("\\d{4}").matcher(host.screenOf(host.dialog()));
        assertTrue(code.find());
        findEditText().setText(rightCode ? code.group() : "x" + code.group());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Breadth-first search from the dialog's decor view. The first EditText met in that order is
     * returned, and an AssertionError fails the test when the dialog has none.
     */
    private EditText findEditText() {
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(host.dialog().getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof EditText) {
                return (EditText) view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no code field");
    }

    @Test
    public void resetNeedsTheCodeTypedBack() {
        // After a wrong code the app must stay connected and keep its setup.
        resetWith(false);
        assertEquals(AppStatus.CONNECTED, host.service.getAppStatus());
        assertTrue(SetupData.load(host.app).isSetupDone());

        resetWith(true);
        // the screen follows the status updates, which can arrive out of order
        host.waitFor("the reset", () -> host.service.getAppStatus() == AppStatus.UNCONFIGURED);
        // Setup is only cleared by the reset that got the right code.
        assertFalse(SetupData.load(host.app).isSetupDone());
    }
}
