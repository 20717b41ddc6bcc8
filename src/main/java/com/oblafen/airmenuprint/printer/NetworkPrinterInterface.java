/*
 * Sends print jobs to a printer over a plain TCP socket. In print(Activity, String) the text is
 * encoded to bytes, a socket is opened to the IP and PORT entries of the configuration map given
 * to the constructor, and the bytes are copied across. The handler then gets either onPrintDone or
 * onPrintError(PRINT_ERROR). The static printBmp is a separate path that turns a Bitmap into bands
 * 24 rows high, written column by column to an endpoint fixed in the method. The static
 * getRequiredConfigurations and validateConfigurations describe and check the map keys, and
 * validation ends with a test print on a new thread.
 */
package com.oblafen.airmenuprint.printer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.oblafen.airmenuprint.AMApiInterface;
import com.oblafen.airmenuprint.AMPrintService;
import com.oblafen.airmenuprint.R;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkPrinterInterface implements PrinterInterface {
    /**
     * Keyed by ConfigurationParameters names; print(String) reads IP and PORT from it. The
     * constructor keeps the map it is given rather than building its own.
     */
    private HashMap<String, String> configuration;

    public NetworkPrinterInterface(HashMap<String, String> configuration) {
        this.configuration = configuration;
    }

    @Override
    public void print(Activity context, List<Bitmap> bmps, PrintDoneHandler printDoneHandler) {
        // Bitmap jobs through the interface get PRINT_ERROR straight away, in line with TEXT being
        // the preferred format; printBmp is not called from here.
        printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
    }

    /**
     * Static, so it never sees an instance configuration. It reports through printDoneHandler with
     * onPrintError on any exception, or onPrintDone once all bands are written and flushed.
     */
    public static void printBmp(Bitmap bmp, PrintDoneHandler printDoneHandler) {
        DataOutputStream dStream = null;

        try {
            // Host and port are written into the method. Closing dStream in finally also closes
            // this socket's stream and the socket with it.
            Socket socket = new Socket("192.168.1.95", 9100);
            dStream = new DataOutputStream(socket.getOutputStream());
            // Collects the three bytes for one 24-pixel column of the current band. It is cleared
            // before the first band and after every column.
            byte[] bufBytes = new byte[3];

            byte[] s0 = {0x1b, '3', 0x00};
            byte[] s1 = {0x1b, '@'};
            byte[] s2 = {0x1b, '*', 33, 0, 0};
            byte[] s3 = {10};

            dStream.write(s1[0]);  // 初始化打印机
            dStream.write(s1[1]);
            for (int i = 0; i < 3; i++)
                dStream.write(s0[i]);

            bufBytes[0] = 0;
            bufBytes[1] = 0;
            bufBytes[2] = 0;

            s2[2] = 33;
            // The width is sent as two bytes, low then high: a width of 384 gives 384 % 256 = 128
            // and 384 / 256 = 1.
            s2[3] = (byte) (bmp.getWidth() % 256);
            s2[4] = (byte) (bmp.getWidth() / 256);

            // One pass per band of 24 rows, height / 24 + 1 bands in all. A height of 50 gives 3
            // bands covering rows 0 to 71, and rows 50 onward fail the check below and stay 0
            // bits. Each band starts with the five s2 bytes and ends with one s3 byte.
            for (int j = 0; j < bmp.getHeight() / 24 + 1; j++) {
                for (int i = 0; i < 5; i++)
                    dStream.write(s2[i]);

                for (int k = 0; k < bmp.getWidth(); k++) {
                    for (int m = 0; m < 24; m++) {
                        if (j * 24 + m < bmp.getHeight()) {
                            int color = bmp.getPixel(k, j * 24 + m);
                            // A pixel counts as dark only when its red channel is exactly 0, so
                            // pure black and also pure blue set a bit, while any trace of red
                            // leaves it blank.
                            if (Color.valueOf(color).red() == 0f) {
                                // Row m of the band maps to byte m / 8 and bit 128 >> (m % 8),
                                // with the top row in the highest bit: m = 10 sets 32 in byte 1.
                                // Each bit is added at most once per column, so the addition works
                                // the same as setting the bit.
                                bufBytes[m / 8] += (byte) (128 >> (m % 8));
                            }
                        }
                    }
                    // Every column writes exactly three bytes, including columns with no dark
                    // pixels, so each band carries 3 × width data bytes after its header.
                    for (int i = 0; i < 3; i++)
                        dStream.write(bufBytes[i]);
                    bufBytes[0] = 0;
                    bufBytes[1] = 0;
                    bufBytes[2] = 0;
                }
                dStream.write(s3[0]);
            }
            // One more s3 byte follows the last band.
            dStream.write(s3[0]);

            dStream.flush();
        } catch (ConnectException e) {
            Log.e(NetworkPrinterInterface.class.getSimpleName(), e.toString(), e);
            printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
            return;
        } catch (UnknownHostException e) {
            Log.e(NetworkPrinterInterface.class.getSimpleName(), e.toString(), e);
            printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
            return;
        } catch (IOException e) {
            Log.e(NetworkPrinterInterface.class.getSimpleName(), e.toString(), e);
            printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
            return;
        } catch (Exception e) {
            Log.e(NetworkPrinterInterface.class.getSimpleName(), e.toString(), e);
            printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
            return;
        } finally {
            if (dStream != null) {
                try {
                    dStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when no exception was thrown. Every catch returns after reporting, and
        // finally still runs to close the stream.
        printDoneHandler.onPrintDone();
    }

    @Override
    public void print(Activity context, String text, PrintDoneHandler printDoneHandler) {
        // A "data:application/esc;" prefix is stripped, and the rest is sent as raw printer bytes,
        // one byte a character.
        Charset charset = Charset.defaultCharset();
        if (text.startsWith("data:application/esc;")) {
            text = text.substring("data:application/esc;".length());
            charset = StandardCharsets.ISO_8859_1;
        }

        DataOutputStream dStream = null;

        try {
            // Other text is encoded with the platform default charset.
            InputStream is = new ByteArrayInputStream(text.getBytes(charset));

            // A missing or non-numeric PORT makes Integer.parseInt throw, and the generic catch
            // turns that into PRINT_ERROR. The text has already been encoded by this point, so
            // encoding happens before any connection is tried.
            Socket socket = new Socket(configuration.get(ConfigurationParameters.IP.name()), Integer.parseInt(configuration.get(ConfigurationParameters.PORT.name())));
            dStream = new DataOutputStream(socket.getOutputStream());

            int bytesRead;
            // Copies the encoded text in chunks of up to 3000 bytes; an empty text opens and
            // closes the connection without sending anything.
            byte[] buffer = new byte[3000];
            while ((bytesRead = is.read(buffer)) != -1) dStream.write(buffer, 0, bytesRead);

            dStream.flush();
        } catch (ConnectException e) {
            Log.e(NetworkPrinterInterface.class.getSimpleName(), e.toString(), e);
            printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
            return;
        } catch (UnknownHostException e) {
            Log.e(NetworkPrinterInterface.class.getSimpleName(), e.toString(), e);
            printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
            return;
        } catch (IOException e) {
            Log.e(NetworkPrinterInterface.class.getSimpleName(), e.toString(), e);
            printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
            return;
        } catch (Exception e) {
            Log.e(NetworkPrinterInterface.class.getSimpleName(), e.toString(), e);
            printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
            return;
        } finally {
            if (dStream != null) {
                try {
                    dStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // onPrintDone means the bytes were written and flushed to the socket. No reply is read
        // from the printer.
        printDoneHandler.onPrintDone();
    }

    @Override
    public SupportedFormat getPreferredSupportedFormat() {
        // Callers that follow this preference send text, the only path that uses the configured IP
        // and PORT.
        return SupportedFormat.TEXT;
    }

    @Override
    public void initPrinter(Context context) {
    }

    @Override
    public boolean isBypass() {
        return false;
    }

    @Override
    public boolean isForcePrompt() {
        return false;
    }

    /**
     * Returns entries that pair each key with the name of its ConfigurationType, in this order:
     * NUM_OF_CHAR_COLS=NUMBER, IP=TEXT, PORT=NUMBER. setValue stores nothing and returns null, and
     * the final locals captured by each anonymous entry fix its key and type.
     */
    public static List<Map.Entry<String, String>> getRequiredConfigurations(Context context) {
        List<Map.Entry<String, String>> configurations = new ArrayList<>();

        final PrinterInterface.ConfigurationParams configurationParam = PrinterInterface.ConfigurationParams.NUM_OF_CHAR_COLS;
        configurations.add(new Map.Entry<String, String>() {
            @Override
            public String getKey() {
                return configurationParam.name();
            }

            @Override
            public String getValue() {
                return configurationParam.configurationType.name();
            }

            @Override
            public String setValue(String value) {
                return null;
            }
        });

        // Adds one entry per ConfigurationParameters constant, in declaration order.
        for (final ConfigurationParameters configurationParameters : ConfigurationParameters.values()) {
            configurations.add(new Map.Entry<String, String>() {
                @Override
                public String getKey() {
                    return configurationParameters.name();
                }

                @Override
                public String getValue() {
                    return configurationParameters.configurationType.name();
                }

                @Override
                public String setValue(String value) {
                    return null;
                }
            });
        }

        return configurations;
    }

    public static void validateConfigurations(final Context context, final HashMap<String, String> printerConfigurations, final AMApiInterface.ActionCompleteCommand actionCompleteCommand) {
        boolean isValid = true;

        // Stops at the first required key that is absent, null or empty and reports it by name, so
        // one call reports at most one missing field.
        for (Map.Entry<String, String> requiredConfig : getRequiredConfigurations(context)) {
            isValid = printerConfigurations.containsKey(requiredConfig.getKey()) && printerConfigurations.get(requiredConfig.getKey()) != null && !printerConfigurations.get(requiredConfig.getKey()).isEmpty();

            if (!isValid) {
                actionCompleteCommand.onError("Configuration field '" + requiredConfig.getKey() + "' is required.", 0);
                return;
            }
        }

        try {
            // The column count must parse as an integer greater than 8: "8" or "abc" fails, "32"
            // passes. Parse failures and the thrown exception reach the same catch, so both get
            // the same message.
            if (Integer.parseInt(printerConfigurations.get(PrinterInterface.ConfigurationParams.NUM_OF_CHAR_COLS.name())) <= 8) {
                throw new Exception("Less than 1");
            }
        } catch (Exception e) {
            actionCompleteCommand.onError("Configuration field '" + PrinterInterface.ConfigurationParams.NUM_OF_CHAR_COLS.name() + "' must be a number larger than 8.", 0);
            return;
        }

        try {
            // Only checks that PORT parses as an integer; IP is only checked for being non-empty.
            Integer.parseInt(printerConfigurations.get(NetworkPrinterInterface.ConfigurationParameters.PORT.name()));
        } catch (Exception e) {
            actionCompleteCommand.onError("Configuration field '" + NetworkPrinterInterface.ConfigurationParameters.PORT.name() + "' must be a number.", 0);
            return;
        }

        // Once the fields pass, a real test print runs on a new thread. This method returns before
        // the result is known, and actionCompleteCommand is then called from that worker thread.
        new Thread() {
            @Override
            public void run() {
                NetworkPrinterInterface oblaFenPrinter = new NetworkPrinterInterface(printerConfigurations);
                oblaFenPrinter.initPrinter(context);

                // context must be an Activity for this cast to succeed. Any PRINT_ERROR from the
                // test string is reported as one generic connection message with code 0.
                oblaFenPrinter.print((Activity) context, context.getString(R.string.printer_interface_test_string), new PrintDoneHandler() {
                    @Override
                    public void onPrintDone() {
                        actionCompleteCommand.onSuccess();
                    }

                    @Override
                    public void onPrintError(AMPrintService.AlertType alertType) {
                        actionCompleteCommand.onError("Unable to connect and test the printer. Please, check the printer and your configuration and try again.", 0);
                    }
                });
            }
        }.start();
    }

    /**
     * The names of these constants are the keys read from the configuration map, and each
     * constant's type is what getRequiredConfigurations reports for it.
     */
    public enum ConfigurationParameters {
        IP(ConfigurationType.TEXT),
        PORT(ConfigurationType.NUMBER);

        ConfigurationParameters(ConfigurationType configurationType) {
            this.configurationType = configurationType;
        }

        ConfigurationType configurationType;
    }
}
