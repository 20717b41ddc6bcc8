/*
 * Reads a USB serial barcode scanner: initialize finds the driver whose product name equals
 * TARGET_DEVICE_NAME, opens its first port at 9600 baud and starts a background thread that reads
 * in a loop. Every non-empty read is passed to onValue as hex text, with no framing or checks, so
 * one scan split over several reads yields several calls. When USB permission is missing,
 * initialize requests it, and usbReceiver runs initialize again on a grant. stop interrupts the
 * thread and closes the port and the connection, which initialize sets only when it has opened the
 * device.
 */
package com.oblafen.airmenuprint.input;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract because a subclass supplies onValue and onReaderDetails; only onValue is called in this
 * class.
 */
public abstract class X64XTouchOpticalReaderInterface implements ReaderInterface {
    private static final int VENDOR = 0xE851;
    private static final int PRODUCT = 0x1000;
    /**
     * Must match both the action of the PendingIntent and the filter for usbReceiver built in
     * initialize.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Compared exactly against each driver's USB product name.
     */
    private static String TARGET_DEVICE_NAME = "2D Barcode Scanner";

    private Thread inThread;
    private Context context;
    private UsbSerialPort port;
    private UsbDeviceConnection connection;

    /**
     * Handles the answer to the permission request: on a grant with a device it runs initialize
     * again, which now opens the port and starts reading; on a denial it only logs.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.i("X64XTouchOptical", "Request response received.");
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // One answer per request; initialize registers again if it asks again.
                context.unregisterReceiver(this);
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null){
                            Log.i("X64XTouchOptical", "Permission granted." );
                            initialize(context);
                        }
                    }
                    else {
                        Log.d("X64XTouchOptical", "Permission denied for device " + device);
                    }
                }
            }
        }
    };

    /**
     * Returns false when there is no driver, no matching driver or an exception; it returns true
     * both after starting the reader thread and after only asking for permission.
     */
    @Override
    public boolean initialize(Context context) {
        boolean result = true;
        this.context = context;

        try {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            // Dump all the devices
            Iterator i = manager.getDeviceList().values().iterator();
            while (i.hasNext()) {
                UsbDevice device = (UsbDevice) i.next();
                Log.i("X64XTouchOptical", "Device: " + device.toString());
            }

            // Find all available drivers from attached devices.
            List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
            if (availableDrivers.isEmpty()) {
                Log.i("X64XTouchOptical", "Driver: " + "No device found");
                return false;
            }

            // Pick the driver whose device product name matches the target device.
            UsbSerialDriver driver = null;
            Log.i("X64XTouchOptical", "##### Listing drivers: " + availableDrivers.size());
            // When several drivers match, the last one in the list is kept.
            for (UsbSerialDriver foundDriver : availableDrivers) {
                if (TARGET_DEVICE_NAME.equals(foundDriver.getDevice().getProductName())) {
                    driver = foundDriver;
                }

                Log.i("X64XTouchOptical", "Driver: " + foundDriver.getDevice().getDeviceName() + " - " + foundDriver);
            }

            if(driver == null) {
                return false;
            }

            connection = manager.openDevice(driver.getDevice());

            // A null connection means permission is still missing; usbReceiver calls initialize
            // again once the user grants it.
            if (connection == null) {
                // FLAG_MUTABLE lets the system add the device and the grant result before
                // broadcasting; the intent is explicit to this app.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
                final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                // registering receiver for broadcast note that usbReceiver is the anonymous
                // broadcast receiver object
                context.registerReceiver(usbReceiver, filter);

                // added permission dialog box
                Log.i("X64XTouchOptical", "Requesting");
                manager.requestPermission(driver.getDevice(), mPermissionIntent);
                return true;
            }
            else {
                Log.i("X64XTouchOptical", "Num Ports:" + driver.getPorts().size());
                port = driver.getPorts().get(0); // Most devices have just one port (port 0)
                port.open(connection);
                // 9600 baud, 8 data bits, one stop bit, no parity.
                port.setParameters(9600, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

                // Reading runs on its own thread, so initialize returns right after starting it.
                startReading(port);
            }
        }
        catch (Exception e)
        {
            Log.e("X64XTouchOptical", "Initialization failed", e);
            result = false;
        }
        return result;
    }

    /**
     * Each pass reads up to one packet, passing 0 as the timeout, and reports the bytes it got.
     * The interrupt flag is checked only between reads, and any exception ends the loop for good,
     * so reading starts again only through a new initialize.
     */
    private void startReading(final UsbSerialPort port) {
        inThread = new Thread() {
            @Override
            public void run() {
                while (!this.isInterrupted()) {
                    try {
                        Log.i("X64UHFTab", "Reading ");

                        // Read some data! Most have just one port (port 0).
                        byte buffer[] = new byte[port.getReadEndpoint().getMaxPacketSize()];
                        int numBytesRead = port.read(buffer, 0);
                        Log.i("X64UHFTab", "Received length: " + numBytesRead);
                        if (numBytesRead > 0) {

                            // Copies only the bytes actually read, so the rest of the buffer is
                            // not reported; 3 bytes read give 9 characters.
                            String value = bytesToHex(Arrays.copyOf(buffer, numBytesRead));
                            Log.i("X64UHFTab", "Received: " + value);
                            onValue(value);
                        }
                        else {
                            Log.i("X64UHFTab", "Received: nothing");
                        }
                    }
                    catch(Exception e) {
                        Log.i("X64UHFTab", "Exception: "+ e.getMessage());
                        e.printStackTrace(System.out);
                        // A port that failed fails every read, so reading ends here.
                        break;
                    }
                }
            }
        };
        inThread.start();
    }

    /**
     * Writes each byte as two uppercase hex digits plus a space; for example {0x0A, 0xFF} gives
     * "0A FF ". Masking with 0xFF keeps negative bytes in the range 0–255.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = HEX_ARRAY[v >>> 4];
            hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    /**
     * Needs a completed initialize, since inThread, port and connection are set only after the
     * device was opened. With no extra flag, the thread ends when it next checks its interrupt
     * flag or when a read throws.
     */
    public void stop() {
        inThread.interrupt();
        try {
            port.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        connection.close();
    }
}
