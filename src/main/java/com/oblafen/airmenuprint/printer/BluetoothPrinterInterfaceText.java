/*
 * Drives a paired Bluetooth printer over an RFCOMM socket, with text as its preferred input.
 * Static helpers list bonded devices, describe the configuration keys and validate a configuration
 * by running a test print. An instance must have initPrinter called before print, so the remote
 * device is resolved from the MAC_ADDRESS entry. Each print call runs on its own single-thread
 * executor: it connects, streams UTF-8 text or one raster command per bitmap, waits one second,
 * closes the socket and reports through the PrintDoneHandler. The socket and output stream are
 * instance fields shared by connectToPrinter, sendData and disconnectPrinter, so print calls on
 * one instance should not overlap.
 */
package com.oblafen.airmenuprint.printer;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.oblafen.airmenuprint.AMApiInterface;
import com.oblafen.airmenuprint.AMPrintService;
import com.oblafen.airmenuprint.R;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothPrinterInterfaceText implements PrinterInterface {
    private static final String TAG = "BluetoothPrinterInterfaceText";
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when the printer socket is
     * opened.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int REQUEST_BLUETOOTH_CONNECT = 1;

    /**
     * Set only by initPrinter; connectToPrinter needs it for the permission check on Android 12
     * and later.
     */
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Resolved from the MAC_ADDRESS entry in initPrinter; while it is null, connectToPrinter
     * throws and the print reports an error.
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * Set to null by disconnectPrinter, so the next connectToPrinter call opens a fresh socket.
     */
    private BluetoothSocket bluetoothSocket;
    private OutputStream outputStream;

    /**
     * Keyed by ConfigurationParameters constant names, for example "NUM_OF_CHAR_COLS".
     */
    private HashMap<String, String> configuration;

    /**
     * Returns "name (address)" labels for bonded devices only. It returns an empty list when there
     * is no adapter, and null when BLUETOOTH_CONNECT is missing on Android 12 and later, so
     * callers must tell these two cases apart.
     */
    public static List<String> getAvailableDevices(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            // Inform that bluetooth is not supported
            return new ArrayList<>();
        }

        // Android 12+ permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Inform that the user must grant required permissions
            return null;
        }

        // Add paired devices to the list.
        List<String> devices = new ArrayList<>();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            devices.add(device.getName() + " (" + device.getAddress() + ")");
        }

        return devices;
    }

    public BluetoothPrinterInterfaceText(HashMap<String, String> configuration) {
        this.configuration = configuration;
    }

    @Override
    public void initPrinter(Context context) {
        if (context == null) {
            Log.e(TAG, "Context is null, cannot initialize printer");
            return;
        }
        // Keeps the application context rather than the passed one, so the instance does not hold
        // on to an Activity.
        this.context = context.getApplicationContext();
        if(configuration == null) {
            Log.e(TAG, "Cannot initialize Bluetooth printer: Configuration is null.");
            return;
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String macAddress = configuration.get(ConfigurationParameters.MAC_ADDRESS.name());
        if(bluetoothAdapter != null && macAddress != null) {
            // getRemoteDevice only builds a device handle; no connection is made until print.
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
        }else {
            Log.e(TAG, "Bluetooth adapter or MAC address is null.");
        }
    }

    @Override
    public void print(Activity activity, List<Bitmap> bitmaps, PrintDoneHandler printDoneHandler) {
        // Each call gets its own executor. shutdown right after execute still lets the queued task
        // run, and the thread then ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // Stored in the field because sendData writes through outputStream rather than
                // taking a parameter.
                outputStream = connectToPrinter();

                // Null means the connect permission is missing; an unresolved device throws
                // instead and lands in the catch below.
                if(outputStream != null) {
                    for(Bitmap bitmap : bitmaps) {
                        outputStream.write(new byte[]{});
                        outputStream.flush();  // Ensure command is processed

                        // Send the image data
                        sendData(decodeBitmap(bitmap));

                        outputStream.write(new byte[]{});
                        outputStream.flush();
                    }
                    // Wait for all data to be sent
                    try {
                        // A flush returning does not show that the printer has taken every byte,
                        // so the socket stays open this long before closing. The handler is called
                        // only after the delay.
                        Thread.sleep(1000); // Wait for 1 second to ensure all data is sent
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    disconnectPrinter(); // Close the connection after printing
                    printDoneHandler.onPrintDone();
                } else {
                    printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                }
            } catch (IOException e) {
                // Reached on connect failure, write failure or a missing device. The socket is
                // closed quietly, so a later print starts from a new connection.
                Log.e(TAG, "Printing bitmap failed", e);
                try {
                    disconnectPrinter();
                } catch (IOException ignore) {}
                printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
            }
        });
        executor.shutdown();
    }

    @Override
    public void print(Activity activity, String text, PrintDoneHandler printDoneHandler) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                outputStream = connectToPrinter();

                if(outputStream != null) {
                    // Encode the text in UTF-8
                    byte[] textBytes = text.getBytes("UTF-8");

                    // Send data to printer
                    outputStream.write(new byte[]{});
                    outputStream.flush();               // Ensure command is processed
                    sendData(textBytes);
                    outputStream.write(new byte[]{});
                    outputStream.flush();

                    try {
                        Thread.sleep(1000); // Wait for 1 second to ensure all data is sent
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    disconnectPrinter(); // Close the connection after printing
                    printDoneHandler.onPrintDone();
                } else {
                    printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                }
            } catch (IOException e) {
                Log.e(TAG, "Printing text failed", e);
                try {
                    disconnectPrinter();
                } catch (IOException ignore) {}
                printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
            }
        });
        executor.shutdown();
    }

    @Override
    public SupportedFormat getPreferredSupportedFormat() {
        // Callers can use this to choose the text print over the bitmap one.
        return SupportedFormat.TEXT;
    }


    /**
     * Checks only that an adapter exists and is switched on; permissions and pairing are not
     * checked.
     */
    public static boolean isSupported(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public boolean isBypass() { return false; }

    @Override
    public boolean isForcePrompt() { return false; }


    /**
     * Each constant names a configuration key and the kind of input used to enter it.
     */
    public enum ConfigurationParameters {
        PRINTER_NAME(ConfigurationType.SPINNER),
        MAC_ADDRESS(ConfigurationType.TEXT),
        NUM_OF_CHAR_COLS(ConfigurationType.NUMBER),
        ;

        ConfigurationType configurationType;

        ConfigurationParameters(ConfigurationType configurationType){
            this.configurationType = configurationType;
        }
    }


    /**
     * Builds one read-only entry per constant, in declaration order: the key is the constant name
     * and the value is its ConfigurationType name, for example NUM_OF_CHAR_COLS maps to "NUMBER".
     * setValue ignores its argument and returns null.
     */
    public static List<Map.Entry<String, String>> getRequiredConfigurations(Context context) {
        List<Map.Entry<String, String>> requiredConfigurations = new ArrayList<Map.Entry<String, String>>();
        for(ConfigurationParameters configurationParameters : ConfigurationParameters.values()) {
            requiredConfigurations.add(new Map.Entry<String, String>() {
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
        return requiredConfigurations;
    }

    /**
     * Checks run in order and stop at the first failure, each reported with onError. They cover
     * required text fields, the column count and the MAC address format, and a background test
     * print then decides between onSuccess and onError.
     */
    public static void validateConfigurations(Context context, HashMap<String, String> configuration, AMApiInterface.ActionCompleteCommand actionCompleteCommand) {
        for(Map.Entry<String, String> requiredConfiguration : getRequiredConfigurations(context)) {
            // An absent, null or empty value is reported only for TEXT-typed entries (MAC_ADDRESS
            // among these constants). PRINTER_NAME and NUM_OF_CHAR_COLS pass this loop even when
            // missing.
            if(configuration.containsKey(requiredConfiguration.getKey()) && configuration.get(requiredConfiguration.getKey()) != null && !configuration.get(requiredConfiguration.getKey()).isEmpty()) {
                continue;
            }else {
                if(requiredConfiguration.getValue() == ConfigurationType.TEXT.name()) {
                    actionCompleteCommand.onError("Configuration field '"+ requiredConfiguration.getKey() +"' is required.", 0);
                    return;
                }
            }
        }

        //check number of character columns
        try {
            // A missing value, a non-number or a value of 8 or less all end in the same error. For
            // example "32" passes and "8" fails.
            int bitmapSizeInt = Integer.parseInt(configuration.get(ConfigurationParams.NUM_OF_CHAR_COLS.name()));
            if(bitmapSizeInt <= 8) {
                throw new Exception("Value must be greater than 8");
            }
        } catch (Exception e) {
            actionCompleteCommand.onError("Configuration field '" + ConfigurationParams.NUM_OF_CHAR_COLS.name() + "' must be a number larger than 8.", 0);
            return;
        }

        //validate params and check printer status
        String macAddress = configuration.get(ConfigurationParameters.MAC_ADDRESS.name());
        if(macAddress == null || macAddress.isEmpty()) {
            actionCompleteCommand.onError("Configuration field '"+ ConfigurationParameters.MAC_ADDRESS.name() +"' must be a valid MAC address.", 0);
            return;
        }
        // checkBluetoothAddress accepts only the upper-case colon form, for example
        // "00:11:22:AA:BB:CC"; lower-case hex is rejected.
        if(!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            actionCompleteCommand.onError("Configuration field '"+ ConfigurationParameters.MAC_ADDRESS.name() +"' is not a valid MAC address.", 0);
            return;
        }


        // The caller returns at once; actionCompleteCommand is called later from a print thread,
        // not from the caller's thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            BluetoothPrinterInterfaceText bluetoothPrinterInterface = new BluetoothPrinterInterfaceText(configuration);
            bluetoothPrinterInterface.initPrinter(context);
            // context must be an Activity here or the cast throws. The test print starts right
            // after initPrinter, with no pause.
            bluetoothPrinterInterface.print((Activity) context, context.getString(R.string.printer_interface_test_string), new PrintDoneHandler() {
                @Override
                public void onPrintDone() {
                    actionCompleteCommand.onSuccess();
                }

                @Override
                public void onPrintError(AMPrintService.AlertType alertType) {
                    actionCompleteCommand.onError("Unable to connect and test the printer. Please, check the printer and your configuration and try again.", 0);
                }
            });
        });
        executor.shutdown();
    }

    // UTILITIES //

    private OutputStream connectToPrinter() throws IOException {
        // Android 12+ permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Returns null instead of throwing, which print treats as a print error.
            Log.e(TAG, "Bluetooth connect permission not granted");
            return null;
        }

        if (bluetoothDevice == null) {
            throw new IOException("Bluetooth device is not initialized");
        }
        // A socket that is still connected is reused; otherwise a new one replaces the old
        // reference.
        if (bluetoothSocket == null || !bluetoothSocket.isConnected()) {
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            try {
                // Discovery is cancelled before connecting because a running discovery slows down
                // connection setup; a failure here is ignored so the connect still runs.
                bluetoothAdapter.cancelDiscovery();
            }catch (Exception ignore) {}
            // Blocks until the link is up or throws IOException, which print's catch handles.
            bluetoothSocket.connect();
        }
        return bluetoothSocket.getOutputStream();
    }

    /**
     * Guards against writes after disconnectPrinter has nulled the socket; the whole buffer is
     * written and then flushed.
     */
    private void sendData(byte[] decodedByteArray) throws IOException {
        // Check if the socket is connected
        if (bluetoothSocket == null || !bluetoothSocket.isConnected()) {
            throw new IOException("Bluetooth socket is not connected");
        }

        outputStream.write(decodedByteArray);

        // Ensure all data is sent before continuing
        outputStream.flush();
    }

    /**
     * Calling it twice is harmless, because the second call finds the field already null.
     */
    private void disconnectPrinter() throws IOException {
        if (bluetoothSocket != null) {
            bluetoothSocket.close();
            bluetoothSocket = null;
        }
    }

    /**
     * Packs pixels into 1-bit rows, the same way as decodeBitmap, into a buffer sized for five
     * leading bytes, the rows and one trailing newline.
     */
    private byte[] decodeBitmapV1(Bitmap bmp){
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        int[] pixels = new int[bmpWidth * bmpHeight];
        bmp.getPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

        // Calculate bytes per row
        int bytesPerRow = (bmpWidth + 7) / 8;

        byte[] header = new byte[]{};

        byte[] command = new byte[bytesPerRow * bmpHeight + 6]; // 5 header bytes plus the trailing newline

        System.arraycopy(header, 0, command, 0, 5);

        int index = 5;


        for (int y = 0; y < bmpHeight; y++) {

            byte[] line = new byte[bytesPerRow];
            // Process each row
            for (int x = 0; x < bmpWidth; x++) {
                // Every pixel that is not pure white is printed
                if (pixels[y * bmpWidth + x] != -1) {
                    // Convert to a single bit
                    line[x / 8] |= (0x80 >> (x % 8));
                }
            }

            // Copy the line data to the command buffer
            System.arraycopy(line, 0, command, index, bytesPerRow);
            index += bytesPerRow;
        }


        command[command.length - 1] = '\n';
        return command;
    }

    /**
     * Builds a GS v 0 raster command: the 8-byte header, the packed rows and one trailing carriage
     * return. For a 100x50 bitmap, bytesPerRow is 13, the header ends 13,0,50,0 and the array
     * holds 13*50+9 = 659 bytes.
     */
    private byte[] decodeBitmap(Bitmap bmp){
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        int[] pixels = new int[bmpWidth * bmpHeight];
        bmp.getPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

        // Rounds up so partial bytes hold the last pixels: width 100 gives 13 bytes, and the 4
        // unused bits of the last byte stay 0.
        int bytesPerRow = (bmpWidth + 7) / 8;

        // GS v 0, m = 0, then the width in bytes and the height in dots, low byte first
        byte[] header = new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) (bytesPerRow % 256), (byte) (bytesPerRow / 256), (byte) (bmpHeight % 256), (byte) (bmpHeight / 256)};

        // The rows fill indexes 8 to length-2; the last index is reserved for the carriage return.
        byte[] command = new byte[(bytesPerRow * bmpHeight) + 9]; // 8 header bytes plus the trailing carriage return

        // Copy the header to the command array
        System.arraycopy(header, 0, command, 0, 8);

        int index = 8;

        // Process the bitmap row by row
        for (int y = 0; y < bmpHeight; y++) {
            byte[] line = new byte[bytesPerRow];

            // Process each pixel in the row
            for (int x = 0; x < bmpWidth; x++) {
                // -1 is opaque white 0xFFFFFFFF. Any other value prints as a black dot, including
                // transparent pixels and near-white ones.
                if (pixels[y * bmpWidth + x] != -1) {
                    // Leftmost pixel goes in the high bit: x=0 sets 0x80 in byte 0, and x=9 sets
                    // 0x40 in byte 1.
                    line[x / 8] |= (0x80 >> (x % 8)); // Set the bit for non-white pixels
                }
            }

            // Copy the line data to the command array
            System.arraycopy(line, 0, command, index, bytesPerRow);
            // Rows go in top-to-bottom order, each exactly bytesPerRow bytes long.
            index += bytesPerRow;
        }

        // Add a carriage return at the end to signal the printer to finish printing
        command[command.length - 1] = 0x0D; // Carriage return
        // The caller sends this as one write through sendData.
        return command;
    }

}
