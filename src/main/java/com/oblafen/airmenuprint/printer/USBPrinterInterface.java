/*
 * Drives a USB-attached printer directly over a bulk OUT endpoint. initPrinter finds the attached
 * device whose vendor and product IDs match the configuration, registers usbReceiver and, when
 * needed, requests USB permission and blocks the calling thread up to five seconds for the answer.
 * Each print call runs on a fresh background thread in this order: initPrinter, connectToPrinter
 * to open the device and claim interface 0, sendData bulk transfers, disconnectPrinter, then the
 * handler callback. Bitmaps become a raster command through decodeBitmap, and text is sent as
 * UTF-8 bytes. Static helpers list attached devices, describe the configuration keys, and validate
 * a configuration with an optional test print.
 */
package com.oblafen.airmenuprint.printer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.oblafen.airmenuprint.AMApiInterface;
import com.oblafen.airmenuprint.AMPrintService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class USBPrinterInterface implements PrinterInterface {
    private static final String TAG = "USBPrinterInterface";
    /**
     * Action of the broadcast that the permission PendingIntent fires; usbReceiver reacts only to
     * this action.
     */
    private static final String ACTION_USB_PERMISSION = "com.oblafen.USB_PERMISSION";
    /**
     * Longest time initPrinter blocks for the permission answer; on timeout permissionGranted
     * stays false and connectToPrinter then throws.
     */
    private static final long PERMISSION_TIMEOUT_MS = 5000;

    /**
     * Keyed by ConfigurationParameters names; initPrinter reads VENDOR_ID and PRODUCT_ID from it
     * as decimal integers.
     */
    private HashMap<String, String> configuration;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    private UsbDeviceConnection usbConnection;
    private Context context;
    /**
     * Written by usbReceiver on the broadcast thread and read by the thread waiting in
     * initPrinter, by connectToPrinter and by validateConfigurations, hence volatile.
     */
    private volatile boolean permissionGranted = false;

    /**
     * A grant and a denial both call notifyAll, so the thread waiting in initPrinter wakes at once
     * either way; permission is marked granted only when the intent also carries the device.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // Inside this anonymous class, this is the receiver itself, which is the same
                // monitor initPrinter waits on, so notifyAll here reaches that waiter.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            permissionGranted = true;
                            Log.d(TAG, "USB permission granted for device: " + device);
                        }
                    } else {
                        Log.e(TAG, "USB permission denied for device: " + device);
                    }
                    notifyAll();
                }
            }
        }
    };

    public enum ConfigurationType {
        TEXT,
        SPINNER
    }

    /**
     * Each constant's name is the key used in the configuration map, and its type is what
     * getRequiredConfigurations reports for it.
     */
    public enum ConfigurationParameters {
        PRINTER_NAME(ConfigurationType.SPINNER),
        VENDOR_ID(ConfigurationType.TEXT),
        PRODUCT_ID(ConfigurationType.TEXT),
        BITMAP_SIZE(ConfigurationType.TEXT),
        NUM_OF_CHAR_COLS(ConfigurationType.TEXT);

        ConfigurationType configurationType;

        ConfigurationParameters(ConfigurationType type) {
            configurationType = type;
        }
    }

    public USBPrinterInterface(HashMap<String, String> configuration) {
        this.configuration = configuration;
    }

    /**
     * Leaves usbDevice null when the IDs are missing, unparseable or match no attached device, and
     * connectToPrinter then fails with an IOException. The receiver is registered without a
     * handler, so its answer is delivered on the main thread; a caller on the main thread would
     * wait out the full timeout.
     */
    public void initPrinter(Context context) {
        this.context = context.getApplicationContext();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        String vendorId = configuration.get(ConfigurationParameters.VENDOR_ID.name());
        String productId = configuration.get(ConfigurationParameters.PRODUCT_ID.name());

        if (vendorId == null || productId == null) {
            Log.e(TAG, "Vendor ID or Product ID is missing in configuration");
            return;
        }

        try {
            // Parsed as decimal, matching the form getAvailableDevices shows; a value such as 1a2b
            // throws here and is only logged.
            int vid = Integer.parseInt(vendorId);
            int pid = Integer.parseInt(productId);

            // The first matching device wins if several share the same IDs.
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (device.getVendorId() == vid && device.getProductId() == pid) {
                    usbDevice = device;
                    break;
                }
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid Vendor ID or Product ID format: " + vendorId + ", " + productId, e);
            return;
        }

        if (usbDevice == null) {
            Log.e(TAG, "USB printer not found for VID: " + vendorId + ", PID: " + productId);
            return;
        }

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        try {
            // Registered on every call; an IllegalArgumentException is logged and setup carries
            // on.
            context.registerReceiver(usbReceiver, filter);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Receiver already registered or context issue", e);
        }

        if (!usbManager.hasPermission(usbDevice)) {
            permissionGranted = false;
            // Mutable, so the system can add the device and the answer; explicit to this app.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                    context, 
                    0, 
                    new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), 
                    PendingIntent.FLAG_MUTABLE
            );
            usbManager.requestPermission(usbDevice, permissionIntent);

            synchronized (usbReceiver) {
                try {
                    // Returns on notifyAll from the receiver or after five seconds; an interrupt
                    // is only logged, and either way the result is whatever permissionGranted
                    // holds afterwards.
                    usbReceiver.wait(PERMISSION_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Permission wait interrupted", e);
                }
            }
        } else {
            permissionGranted = true;
        }
    }

    @Override
    public void print(Activity context, List<Bitmap> bitmaps, PrintDoneHandler printDoneHandler) {
        // A new single-thread executor per call; shutdown after submitting lets the task finish
        // and the thread end, so the handler is called on that background thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                initPrinter(context);
                // connectToPrinter returns true or throws, so a missing device or permission
                // arrives in the catch below as an IOException and becomes PRINT_ERROR.
                if (connectToPrinter()) {
                    for (Bitmap bitmap : bitmaps) {
                        sendData(new byte[]{});
                        sendData(decodeBitmap(bitmap));
                        sendData(new byte[]{});
                    }
                    // Disconnecting also unregisters the receiver that initPrinter registered, so
                    // each call sets up and tears down the whole session.
                    disconnectPrinter();
                    printDoneHandler.onPrintDone();
                }
            } catch (IOException e) {
                Log.e(TAG, "Printing bitmap failed", e);
                disconnectPrinter();
                printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
            }
        });
        executor.shutdown();
    }

    @Override
    public void print(Activity context, String receiptPrintData, PrintDoneHandler printDoneHandler) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                initPrinter(context);
                if (connectToPrinter()) {
                    sendData(new byte[]{});
                    // The text goes out unchanged as UTF-8, so any control bytes the printer needs
                    // have to be in the string already.
                    sendData(receiptPrintData.getBytes("UTF-8"));
                    sendData(new byte[]{});
                    disconnectPrinter();
                    printDoneHandler.onPrintDone();
                }
            } catch (IOException e) {
                Log.e(TAG, "Printing text failed", e);
                disconnectPrinter();
                printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
            }
        });
        executor.shutdown();
    }

    @Override
    public SupportedFormat getPreferredSupportedFormat() {
        return SupportedFormat.BITMAP;
    }

    /**
     * True when any USB device is attached, printer or not.
     */
    public static boolean isSupported(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return manager != null && !manager.getDeviceList().isEmpty();
    }

    /**
     * Entries read like 'name (VID: 1234, PID: 5678)', with the IDs in decimal as int
     * concatenation writes them.
     */
    public static List<String> getAvailableDevices(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<String> devices = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            // Show more info for the spinner
            devices.add(device.getDeviceName() + " (VID: " + device.getVendorId() + ", PID: " + device.getProductId() + ")");
        }
        return devices;
    }

    private static boolean isKnownPrinter(UsbDevice device) {
        // List of known printer VID/PID pairs
        int[][] knownPrinters = {};
        for (int i = 0; i < 2; i++) {
            int[] p = knownPrinters[i];
            if (device.getVendorId() == p[0] && device.getProductId() == p[1]) return true;
        }
        return false;
    }

    /**
     * One entry per ConfigurationParameters constant in declaration order, with the constant name
     * as key and TEXT or SPINNER as value; setValue ignores its argument and returns null, so the
     * entries are read-only.
     */
    public static List<Map.Entry<String, String>> getRequiredConfigurations(Context context) {
        List<Map.Entry<String, String>> requiredConfigurations = new ArrayList<>();

        for (ConfigurationParameters param : ConfigurationParameters.values()) {
            requiredConfigurations.add(new Map.Entry<String, String>() {
                @Override
                public String getKey() {
                    return param.name();
                }

                @Override
                public String getValue() {
                    return param.configurationType.name();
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
     * May write VENDOR_ID and PRODUCT_ID back into configurations. With an Activity, the result
     * comes later from the test print's background thread; with any other context, passing the
     * checks reports success at once without printing.
     */
    public static void validateConfigurations(Context context, HashMap<String, String> configurations, AMApiInterface.ActionCompleteCommand actionCompleteCommand) {
        String vendorId = configurations.get(ConfigurationParameters.VENDOR_ID.name());
        String productId = configurations.get(ConfigurationParameters.PRODUCT_ID.name());
        String printerName = configurations.get("PRINTER_NAME");

        // Extract VID/PID from printerName if it was selected from the spinner
        if (printerName != null && !printerName.isEmpty()) {
            try {
                String[] parts = printerName.split("");
                if (parts.length >= 3) { // VID is at index 1, PID at index 2
                    vendorId = parts[1].trim();
                    productId = parts[2].replace(")", "").trim();
                    // Update configurations with the parsed IDs
                    configurations.put(ConfigurationParameters.VENDOR_ID.name(), vendorId);
                    configurations.put(ConfigurationParameters.PRODUCT_ID.name(), productId);
                } else {
                    actionCompleteCommand.onError("Invalid printer selection format. Expected: 'DeviceName (VID: xxxx, PID: yyyy)'", 0);
                    return;
                }
            } catch (Exception e) {
                actionCompleteCommand.onError("Failed to parse printer selection: " + e.getMessage(), 0);
                return;
            }
        } else if (vendorId == null || productId == null) {
            actionCompleteCommand.onError("Printer selection or Vendor/Product IDs are required.", 0);
            return;
        }

        try {
            int vid = Integer.parseInt(vendorId);
            int pid = Integer.parseInt(productId);

            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            boolean found = false;
            // Only matching IDs are checked, and the device has to be attached now.
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (device.getVendorId() == vid && device.getProductId() == pid) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                actionCompleteCommand.onError("No USB printer found with VID: " + vendorId + ", PID: " + productId, 0);
                return;
            }

            // Validate numeric configurations if they are provided
            try {
                String numCols = configurations.get(ConfigurationParameters.NUM_OF_CHAR_COLS.name());
                // A missing NUM_OF_CHAR_COLS passes; a present one has to parse and exceed 8, so 8
                // fails and 9 passes.
                if (numCols != null && Integer.parseInt(numCols) <= 8) {
                    actionCompleteCommand.onError("NUM_OF_CHAR_COLS must be greater than 8.", 0);
                    return;
                }
            } catch (NumberFormatException e) {
                actionCompleteCommand.onError("Invalid NUM_OF_CHAR_COLS format.", 0);
                return;
            }

            // Test connection and print a small receipt
            if (context instanceof Activity activity) {
                USBPrinterInterface usbPrinter = new USBPrinterInterface(configurations);
                // Blocks for up to five seconds if permission has to be requested.
                usbPrinter.initPrinter(context);
                
                // A denial and the five-second timeout both leave the flag false and end
                // validation here.
                if (!usbPrinter.permissionGranted) {
                    actionCompleteCommand.onError("USB permission not granted.", 0);
                    return;
                }

                String testData = "Test Print";
                try {
                    // getIdentifier returns 0 when the resource is absent, and getString(0) then
                    // throws, leaving the fallback text in place.
                    int resId = context.getResources().getIdentifier("printer_interface_test_string", "string", context.getPackageName());
                    testData = context.getString(resId);
                } catch (Exception e) {
                    Log.w(TAG, "printer_interface_test_string resource not found, using fallback", e);
                }

                // print runs initPrinter again on its worker thread, so the device lookup and
                // permission check repeat before the test text is sent.
                usbPrinter.print(activity, testData, new PrintDoneHandler() {
                    @Override
                    public void onPrintDone() {
                        actionCompleteCommand.onSuccess();
                    }

                    @Override
                    public void onPrintError(AMPrintService.AlertType alertType) {
                        actionCompleteCommand.onError("Unable to connect and test the printer: " + alertType.getMessage(context), 0);
                    }
                });
            } else {
                actionCompleteCommand.onSuccess();
            }
        } catch (NumberFormatException e) {
            actionCompleteCommand.onError("Invalid Vendor ID or Product ID format.", 0);
        }
    }

    /**
     * Returns true or throws, never false; forcing the claim detaches any kernel driver bound to
     * interface 0.
     */
    private boolean connectToPrinter() throws IOException {
        if (usbDevice == null) throw new IOException("No USB printer device found");
        if (!permissionGranted) throw new IOException("USB permission not granted");

        // Interface 0 is used for printing
        usbInterface = usbDevice.getInterface(0);
        usbConnection = usbManager.openDevice(usbDevice);

        if (usbConnection == null) throw new IOException("Failed to open USB device");
        if (!usbConnection.claimInterface(usbInterface, true)) {
            throw new IOException("Failed to claim USB interface");
        }
        return true;
    }

    private void sendData(byte[] data) throws IOException {
        // Fails once disconnectPrinter has nulled the connection or before connectToPrinter has
        // run.
        if (usbConnection == null) throw new IOException("USB connection not established");

        UsbEndpoint outEndpoint = null;
        // Each call searches the claimed interface for its first bulk OUT endpoint.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && 
                ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = ep;
                break;
            }
        }

        if (outEndpoint == null) throw new IOException("No suitable USB endpoint found");

        // Timeout of 5000 ms; bulkTransfer returns a negative value on failure, and any
        // non-negative count is accepted.
        int bytesSent = usbConnection.bulkTransfer(outEndpoint, data, data.length, 5000);
        if (bytesSent < 0) {
            throw new IOException("Failed to send data to printer");
        }
    }

    /**
     * A second call finds usbConnection null and only repeats the unregister, whose
     * IllegalArgumentException is logged.
     */
    private void disconnectPrinter() {
        if (usbConnection != null) {
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            // Nulled so a later sendData throws instead of using a closed connection.
            usbConnection = null;
        }
        try {
            if (context != null) {
                context.unregisterReceiver(usbReceiver);
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Receiver not registered", e);
        }
    }

    /**
     * Packs the bitmap at one bit per pixel, leftmost pixel in the most significant bit, rows top
     * to bottom, behind the 8-byte command header.
     */
    private byte[] decodeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Rows are padded to whole bytes: a 100-pixel width gives (100 + 7) / 8 = 13 bytes, with
        // the last 4 bits of each row left clear.
        int widthBytes = (width + 7) / 8;
        // GS v 0, m = 0, then the width in bytes and the height in dots, low byte first
        byte[] prefix = {0x1D, 0x76, 0x30, 0x00, (byte) (widthBytes % 256), (byte) (widthBytes / 256), (byte) (height % 256), (byte) (height / 256)};

        // 8-byte header, one bit per pixel, trailing line feed
        byte[] data = new byte[widthBytes * height + 9];
        // Sizes are split low byte first, so a height of 300 becomes 44 and 1 (300 = 1 * 256 +
        // 44); the copy fills bytes 0 to 7.
        System.arraycopy(prefix, 0, data, 0, 8);

        int index = 8;
        for (int y = 0; y < height; y++) {
            // A fresh zeroed row each time, so bits from the previous row cannot carry over.
            byte[] lineData = new byte[widthBytes];
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                // If pixel is not white (0xFFFFFFFF), print it.
                // Assuming ARGB format where -1 (0xFFFFFFFF) is white.
                if (pixel != 0xFFFFFFFF) {
                    // x = 10 lands in byte 1 with mask 0x80 >> 2 = 0x20. Only exact opaque white
                    // is skipped, so a fully transparent pixel (0) also sets a bit.
                    lineData[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            System.arraycopy(lineData, 0, data, index, widthBytes);
            index += widthBytes;
        }

        // The final slot, right after the pixel bytes, because data was sized widthBytes * height
        // + 9.
        data[widthBytes * height + 8] = 0x0A; // Line feed
        return data;
    }

    @Override
    public boolean isForcePrompt() {
        return false;
    }

    @Override
    public boolean isBypass() {
        return false;
    }
}
