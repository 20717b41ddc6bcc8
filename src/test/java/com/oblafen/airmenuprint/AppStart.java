package com.oblafen.airmenuprint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

import standin.ApiStandIn;

/**
 * The start (README): opens MainActivity as the launcher does, with Robolectric as the host, then
 * saves the screen to target/screenshot.png and prints the texts shown. Not part of the tests.
 * The API stand-in is started here unless one already listens. With -Dstart.user the app logs in,
 * takes the network printer on -Dstart.printerPort (9100) and prints the orders that arrive for
 * -Dstart.seconds (60).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        try (Socket running = new Socket("127.0.0.1", 8089)) {
            System.out.println("Using the API stand-in that is running");
        } catch (IOException notRunning) {
            ApiStandIn.start();
        }
        AppHost host = new AppHost().grantAll();
        MainActivity activity = host.launch();
        host.waitFor("the first screen", () -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        String user = System.getProperty("start.user");
        if (user != null) {
            host.login(user, System.getProperty("start.password", "secret"));
            host.waitFor("the printer step", () -> host.shows(R.id.buttonPrinter));
            host.choose(R.id.spinnerPrinterType, host.app.getString(R.string.printer_interface_network), R.id.buttonPrinter);
            host.configure("NUM_OF_CHAR_COLS", "42");
            host.configure("IP", "127.0.0.1");
            host.configure("PORT", System.getProperty("start.printerPort", "9100"));
            host.click(R.id.buttonPrinterConfigurations);
            host.waitFor("the flag configuration", () -> host.shows(R.id.flagConfigurationView));
            host.saveFlagsAndConnect();
            System.out.println("Connected: " + AppHost.shownTexts(activity.getWindow().getDecorView()));
            long end = System.currentTimeMillis() + 1000 * Long.getLong("start.seconds", 60);
            while (System.currentTimeMillis() < end) {
                host.idle();
                Thread.sleep(50);
            }
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        System.out.println("Shown: " + AppHost.shownTexts(screen));
    }
}
