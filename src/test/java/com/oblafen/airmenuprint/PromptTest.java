package com.oblafen.airmenuprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblafen.airmenuprint.FlagConfiguration.FlagAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;

/** Orders prompted with their flags, order updates, the order history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromptTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        host.launch();
        host.setUpNetworkPrinter(printer.getPort());
    }

    /** Taps the flag until the server has it: a tap while the prompt refreshes is ignored. */
    private void tap(String flag, String orderId) {
        host.waitFor("the activation of " + flag, () -> {
            // The server keys flags in lower case, so "Ready" is looked up as "ready". Checking
            // first stops clicking as soon as the activation is recorded.
            if (server.activeFlags(orderId).contains(flag.toLowerCase())) {
                return true;
            }
            // Clicks only when a prompt is shown, not waiting, and holding the button. Otherwise
            // this poll does nothing and the wait tries again.
            if (host.prompt() != null && !host.prompt().isWaiting() && host.promptButton(flag) != null) {
                host.promptButton(flag).performClick();
            }
            return false;
        });
    }

    /**
     * True when any pixel in rows fromRow up to but not including toRow has a nonzero alpha.
     */
    private static boolean inked(Bitmap bitmap, int fromRow, int toRow) {
        for (int y = fromRow; y < toRow; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void eachFlagIsActivatedOnTheServerAndRunsItsAction() {
        // One flag for each action: print, none, print then skip, and skip.
        host.addFlagLine("Ready", FlagAction.PRINT);
        host.addFlagLine("Delivered", FlagAction.NO_ACTION);
        host.addFlagLine("Paid", FlagAction.PRINT_AND_SKIP);
        host.addFlagLine("Cancelled", FlagAction.SKIP);
        host.saveFlagsAndConnect();

        String first = server.addOrder(AppHost.order("Ana", "Margherita"));
        host.waitFor("the prompt", () -> host.prompt() != null && host.promptButton("Ready") != null);
        // The preview's first child is an image of the receipt's first row.
        ViewGroup preview = host.prompt().findViewById(R.id.linearLayoutPreview);
        // the receipt's first row is drawn inside the preview: its capitals reach above the second row's
        Bitmap top = ((BitmapDrawable) ((ImageView) preview.getChildAt(0)).getDrawable()).getBitmap();
        Paint paint = new Paint();
        paint.setTextSize(50f);
        // The band runs from just below the descent to a third of the line height at text size 50.
        // Ink in that band shows tall glyphs are drawn there and not cut off at the image's top
        // edge.
        assertTrue(inked(top, (int) paint.descent() + 1, (int) (paint.descent() - paint.ascent()) / 3));

        tap("Ready", first);
        // Ready prints, so the job count must rise to two before the button is dimmed as active.
        host.waitFor("the printed order", () -> printer.getJobs().size() == 2);
        host.waitFor("ready shown as active", () -> host.promptButton("Ready").getAlpha() < 1f);
        assertTrue(server.activeFlags(first).contains("ready"));

        tap("Delivered", first);
        host.waitFor("delivered shown as active", () -> host.promptButton("Delivered").getAlpha() < 1f);
        assertTrue(server.activeFlags(first).contains("delivered"));
        // Delivered has no action, so no further job is sent.
        assertEquals(2, printer.getJobs().size());

        // Paid prints and then skips: a third job holding the order's item goes out and the prompt
        // closes.
        tap("Paid", first);
        host.waitFor("the prompt to close", () -> host.prompt() == null);
        assertEquals(3, printer.getJobs().size());
        assertTrue(new String(printer.getJobs().get(2), StandardCharsets.UTF_8).contains("Margherita"));

        String second = server.addOrder(AppHost.order("Rui", "Calzone"));
        host.waitFor("the second prompt", () -> host.prompt() != null && host.promptButton("Cancelled") != null);
        // a change made elsewhere reaches the prompt on screen
        server.activeFlags(second).add("ready");
        // Pushing the order's action makes the app fetch it again, so the flag set on the server
        // shows as active without a tap.
        server.push("E1", "ApiAction_GetOrder_" + second);
        host.waitFor("the updated flags", () -> host.promptButton("Ready").getAlpha() < 1f);

        // Cancelled only skips, so the prompt closes with the job count unchanged at three.
        tap("Cancelled", second);
        host.waitFor("the prompt to close", () -> host.prompt() == null);
        assertTrue(server.activeFlags(second).contains("cancelled"));
        assertEquals(3, printer.getJobs().size());
    }

    /** The colour a button's background paints. */
    private static int colorOf(View button) {
        // Draws a fresh copy of the background into a 20 by 20 bitmap and samples its centre,
        // leaving the button's own drawable untouched.
        Drawable background = button.getBackground().getConstantState().newDrawable();
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        background.setBounds(0, 0, 20, 20);
        background.draw(new Canvas(bitmap));
        return bitmap.getPixel(10, 10);
    }

    @Test
    public void aFailedActivationOffersOkAndSkip() {
        host.addFlagLine("Ready", FlagAction.PRINT);
        host.saveFlagsAndConnect();
        server.addOrder(AppHost.order("Ana", "Margherita"));
        host.waitFor("the prompt", () -> host.prompt() != null && host.promptButton("Ready") != null);
        // Stopping the server makes the next activation fail, which must raise a dialog with OK as
        // positive and skip as negative.
        server.stop();
        host.promptButton("Ready").performClick();
        host.waitFor("the activation error", () -> host.dialog() != null);
        assertEquals(host.app.getString(android.R.string.ok), host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(host.app.getString(R.string.print_skip_action), host.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void flagsShowAndHideOnTheActiveFlags() {
        host.saveFlagsAndConnect();
        // a configuration script brings the show and hide rules
        server.setScript("E1", "{\"availableFlags\":["
                + "{\"flagKey\":\"ready\",\"flagName\":\"Ready\",\"flagAction\":\"NO_ACTION\",\"color\":\"#C62828\"},"
                + "{\"flagKey\":\"delivered\",\"flagName\":\"Delivered\",\"showOnKeys\":[\"ready\"]},"
                + "{\"flagKey\":\"cancelled\",\"flagName\":\"Cancelled\",\"hideOnKeys\":[\"ready\"],\"color\":\"#1565C0\"},"
                + "{\"flagKey\":\"paid\",\"flagName\":\"Paid\",\"flagAction\":\"AUTO_SKIP\"}]}");
        // The push makes the app load the script, and the wait holds until all four flags are
        // stored.
        server.push("E1", "ApiAction_GetPosScripts");
        host.waitFor("the script's flags", () -> SetupData.load(host.app).getFlagConfigurations().size() == 4);

        String order = server.addOrder(AppHost.order("Ana", "Margherita"));
        host.waitFor("the prompt", () -> host.prompt() != null && host.promptButton("Ready") != null);
        // Ready has no flags active yet, so Cancelled, hidden only on ready, shows while
        // Delivered, shown only on ready, does not.
        assertNotNull(host.promptButton("Cancelled"));
        // each button keeps its own colour
        assertEquals(Color.parseColor("#C62828"), colorOf(host.promptButton("Ready")));
        assertEquals(Color.parseColor("#1565C0"), colorOf(host.promptButton("Cancelled")));
        assertNull(host.promptButton("Delivered"));
        // Paid's automatic skip action keeps it off the prompt.
        assertNull(host.promptButton("Paid"));

        tap("Ready", order);
        // Once ready is active, Delivered appears, Cancelled goes, and Ready is dimmed as active.
        host.waitFor("the flags of a ready order", () -> host.promptButton("Delivered") != null);
        assertNull(host.promptButton("Cancelled"));
        assertTrue(host.promptButton("Ready").getAlpha() < 1f);
    }

    @Test
    public void historyListsPastOrdersAndPromptsThemWithPreviousNextAndClose() {
        host.saveFlagsAndConnect();
        for (String client : new String[]{"Ana", "Rui", "Eva"}) {
            server.addOrder(AppHost.order(client, "Margherita"));
        }
        // Three orders must all have printed before the history is opened. The awaited count of
        // four includes one job on top of the three receipts.
        host.waitFor("three receipts", () -> printer.getJobs().size() == 4);

        host.click(R.id.buttonHistory);
        host.waitFor("the history", () -> host.view(R.id.recyclerViewList) != null && ((RecyclerView) host.view(R.id.recyclerViewList)).getChildCount() == 3);
        RecyclerView list = host.view(R.id.recyclerViewList);
        // newest first
        assertEquals("Eva Silva", ((TextView) list.getChildAt(0).findViewById(R.id.textViewClientName)).getText().toString());
        assertEquals("Ana Silva", ((TextView) list.getChildAt(2).findViewById(R.id.textViewClientName)).getText().toString());

        // The middle row is the second order, which has orders both before and after it, so both
        // arrows show.
        list.getChildAt(1).performClick();
        host.waitFor("the history prompt", () -> host.prompt() != null && host.prompt().findViewById(R.id.buttonCloseHistory).isShown());
        assertTrue(host.prompt().findViewById(R.id.buttonPreviousHistory).isShown());
        assertTrue(host.prompt().findViewById(R.id.buttonNextHistory).isShown());

        // Previous moves to the oldest order, where the previous arrow is hidden but next still
        // shows.
        host.prompt().findViewById(R.id.buttonPreviousHistory).performClick();
        host.waitFor("the oldest order", () -> host.prompt() != null && !host.prompt().findViewById(R.id.buttonPreviousHistory).isShown());
        assertTrue(host.prompt().findViewById(R.id.buttonNextHistory).isShown());
        // two steps newer is the newest order, with nothing after it
        for (int step = 0; step < 2; step++) {
            host.prompt().findViewById(R.id.buttonNextHistory).performClick();
            host.waitFor("a newer order", () -> host.prompt() != null && host.prompt().findViewById(R.id.buttonPreviousHistory).isShown());
        }
        host.waitFor("the newest order", () -> !host.prompt().findViewById(R.id.buttonNextHistory).isShown());

        // Closing the history prompt returns to the status screen with its history button.
        host.prompt().findViewById(R.id.buttonCloseHistory).performClick();
        host.waitFor("the status screen", () -> host.prompt() == null && host.shows(R.id.buttonHistory));
    }

    @Test
    public void aRedrawnHistoryShowsEachFlagOnceAndBackClosesOnlyTheList() {
        // Ready only skips, so tapping it closes the prompt without printing and leaves one order
        // with one active flag.
        host.addFlagLine("Ready", FlagAction.SKIP);
        host.saveFlagsAndConnect();
        String order = server.addOrder(AppHost.order("Ana", "Margherita"));
        host.waitFor("the prompt", () -> host.prompt() != null && host.promptButton("Ready") != null);
        tap("Ready", order);
        host.waitFor("the prompt to close", () -> host.prompt() == null);

        host.click(R.id.buttonHistory);
        host.waitFor("the history", () -> host.view(R.id.recyclerViewList) != null && ((RecyclerView) host.view(R.id.recyclerViewList)).getChildCount() == 1);
        RecyclerView list = host.view(R.id.recyclerViewList);
        // the rows are bound again, as when the list scrolls
        list.getAdapter().notifyDataSetChanged();
        host.idle();
        // Rebinding must replace the row's flag views, not add to them, so one active flag gives
        // exactly one child.
        assertEquals(1, ((ViewGroup) list.getChildAt(0).findViewById(R.id.linearLayoutFlags)).getChildCount());

        // Back must close only the list and leave the activity running.
        host.activityController.get().onBackPressed();
        host.idle();
        assertNull(host.view(R.id.recyclerViewList));
        assertFalse(host.activityController.get().isFinishing());
    }
}
