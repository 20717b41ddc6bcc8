/*
 * Drives a UHF reader attached through a USB serial bridge: it finds the bridge by product name,
 * opens it at 57600 baud and runs one background thread that sends a command, sleeps, then reads.
 * Each command is a frame whose first byte counts the bytes after it and whose last two bytes are
 * a CRC-16 of the rest, low byte first. The thread walks currentState through INFO, POWER,
 * SCAN_TIME, GET_WORK_MODE and SET_WORK_MODE, one command per loop pass, and once it reaches
 * INVENTORY it stops sending and only reads. Incoming bytes are reassembled into frames across
 * reads and checked against their CRC, and frames carrying the scan code become hex strings passed
 * to onValue, which a subclass supplies. If USB permission is missing, initialize asks for it and
 * the receiver calls initialize again once it is granted; stop must follow a run that opened the
 * port.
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
 * Abstract because onValue and onReaderDetails are left to a subclass; only onValue is called in
 * this class, with the hex text of each tag's EPC bytes.
 */
public abstract class X64UHFTabReaderInterface implements ReaderInterface {

    /**
     * Action string for the permission broadcast; the PendingIntent built in initialize and the
     * filter for usbReceiver both use it, so the two must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Milliseconds that each port write and each port read may wait.
     */
    private static int COM_TIMEOUT = 5000;

    /** default "CP2102 USB to UART Bridge Controller" */
    private static String TARGET_DEVICE_NAME = "CP2102 USB to UART Bridge Controller";

    // Commands codes
    private static byte UHF_ACOUSTO_OPTIC_CODE = 0x33;
    private static byte UHF_INFO_CODE = 0x21;
    /**
     * Sent as the single argument byte of the power command frame.
     */
    private static byte UHF_POWER = 30;
    private static byte UHF_POWER_CODE = 0x2F;
    private static byte UHF_INVENTORY_CODE = 0X01;
    private static byte UHF_SCAN_CODE = (byte) 0XEE;
    /**
     * Sent as the single argument byte of the scan time command frame.
     */
    private static byte UHF_SCAN_TIME = 10;
    private static byte UHF_SCAN_TIME_CODE = 0x25;
    private static byte UHF_WORK_MODE_CODE = 0x35;
    private static byte UHF_GET_WORK_MODE_CODE = 0x36;

    // CRC Data
    private static int CRC_PRESET_VALUE = 0xFFFF;
    /**
     * Reflected polynomial for the right-shifting loop in crc16; together with the preset it must
     * match the reader's own CRC, or every response fails isValidCrc.
     */
    private static int CRC_POLYNOMIAL = 0x8408;

    /**
     * Sleep between send and read in each loop pass; currentScanWait starts at this value and is
     * not changed in this class.
     */
    private static int IDLE_SCAN_WAIT = 100;
    private static int ACTIVE_SCAN_WAIT = 100;
    private static int SCAN_KEEP_ALIVE_TRIES = 30;

    /**
     * Background loop started by initialize once the port is open; stop interrupts it.
     */
    private Thread thread;
    private Context context;
    /**
     * Set only when openDevice succeeds; stop uses port and connection without null checks, so it
     * needs a prior initialize that got that far.
     */
    private UsbSerialPort port;
    private UsbDeviceConnection connection;

    /**
     * Which command the loop sends next: startSending advances it after choosing a frame, and
     * INVENTORY is the resting state in which the loop only reads.
     */
    public enum DeviceState {
        INVENTORY,
        POWER,
        INFO,
        SCAN_TIME,
        ACOUSTO_OPTIC,
        GET_WORK_MODE,
        SET_WORK_MODE
    };
    /**
     * Setup begins with INFO; startSending moves this one step per loop pass until it reaches
     * INVENTORY.
     */
    private DeviceState currentState = DeviceState.INFO;
    private int currentScanWait = IDLE_SCAN_WAIT;
    private int scanKeepAlive = 0;
    /**
     * Set by stop so that startReading and messageReceived return at once and the loop skips its
     * send, sleep and read even before the thread sees its interrupt.
     */
    private boolean interrupting = false;

    /**
     * Handles the answer to the requestPermission call in initialize: on a grant with a device it
     * calls initialize again, which now gets a connection from openDevice and starts the loop; on
     * a denial it only logs.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.i("X64UHFTab", "Request response received.");
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // One answer per request; initialize registers again if it asks again.
                context.unregisterReceiver(this);
                // Locks on the receiver object itself, since this refers to the anonymous receiver
                // here, not to the reader.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null){
                            Log.i("X64UHFTab", "Permission granted." );
                            initialize(context);
                        }
                    }
                    else {
                        Log.d("X64UHFTab", "Permission denied for device " + device);
                    }
                }
            }
        }
    };

    // Logic to get by crc control a proper message from sent messages
    private int currentMessageLength = 0;
    /**
     * Reassembly state shared across reads: currentMessageLength counts the bytes still missing
     * from the current frame (0 means the next byte starts a new frame), currentMessagePos is
     * where the next byte goes, and currentMessage holds the frame.
     */
    private int currentMessagePos = 0;
    private byte[] currentMessage;

    /**
     * Computes the frame CRC over every byte given: each byte, masked to 0–255 so negative bytes
     * add no sign bits, is XORed into the low end of a 16-bit register preset to 0xFFFF; then,
     * eight times, the register shifts right and is XORed with CRC_POLYNOMIAL when the bit shifted
     * out was 1. Callers split the result into its low byte, then its high byte.
     */
    private static int crc16(byte[] data) {
        int i, j;
        int current_crc_value = CRC_PRESET_VALUE;
        for (i = 0; i < data.length; i++) {
            current_crc_value = current_crc_value ^ (data[i] & 0xFF);
            for (j = 0; j < 8; j++) {
                if ((current_crc_value & 0x01) > 0)
                    current_crc_value = (current_crc_value >> 1) ^ CRC_POLYNOMIAL;
                else
                    current_crc_value = (current_crc_value >> 1);
            }
        }
        return current_crc_value;
    }

    /**
     * Reads once into a buffer sized to the endpoint's maximum packet, waiting up to COM_TIMEOUT,
     * and hands any bytes to messageReceived; an empty read or an exception is only logged, so the
     * thread loop carries on. messageReceived may call back here, so a long frame can arrive
     * through nested calls.
     */
    private void startReading(final UsbSerialPort port) {
        if(interrupting) {
            return;
        }

        try {
            // Read some data! Most have just one port (port 0).
            byte buffer[] = new byte[port.getReadEndpoint().getMaxPacketSize()];
            int numBytesRead = port.read(buffer, COM_TIMEOUT);
            if(numBytesRead > 0) {
                messageReceived(buffer, numBytesRead);
            }
            else {
                Log.i("X64UHFTab", "Received: nothing");
            }
        }
        catch(Exception e) {
            Log.i("X64UHFTab", "Exception: "+ e.getMessage());
            e.printStackTrace(System.out);
        }
    }

    /**
     * Splits incoming bytes into frames using the leading length byte: a frame is that byte plus
     * the count it gives. Because the counters live in fields, a frame may span several reads.
     * Example: a first byte of 0x05 opens a 6-byte frame; after the sixth byte
     * currentMessageLength is back at 0, the CRC is checked, and the next byte starts a new frame.
     * Several frames in one buffer are handled in turn.
     */
    private void messageReceived(byte[] buffer, int bytes) {
        if(interrupting) {
            return;
        }

        for (int i = 0; i < bytes; i++) {
            byte newByte = buffer[i];

            if (currentMessageLength == 0) {
                // From here starts a new message check we need
                currentMessageLength = (newByte & 0xFF) + 1;
                currentMessagePos = 0;
                currentMessage = new byte[currentMessageLength];
            }

            // Fill in the current messge
            if (currentMessagePos < currentMessage.length) {
                currentMessage[currentMessagePos] = newByte;
            }
            currentMessagePos++;
            currentMessageLength--;

            // From what we guess when the message ends is when there is no messageLegth left
            if (currentMessageLength == 0) {

                // Check to see if the currentMessage is correct
                if(isValidCrc(currentMessage)) {
                    String message = bytesToHex(currentMessage);
                    // Processing message
                    handleData(currentMessage);
                }
                else {
                    Log.i("X64UHFTab", "Response CRC check failed." );
                }
            }
        }

        // Try reading again as there may be more data
        if(currentMessageLength > 0) {
            startReading(port);
        }
    }

    /**
     * Treats a frame as a tag report when its length byte is above 5 and its third byte equals
     * UHF_SCAN_CODE; other responses, including the replies to setup commands, are only logged.
     * message[0] is compared as a signed byte, so only length bytes from 6 to 127 pass. The EPC
     * runs from index 4 up to the CRC: a length byte of 0x11 gives an 18-byte frame, and indexes 4
     * to 15 give 12 EPC bytes, which reach onValue as 12 hex pairs, each followed by a space.
     */
    private void handleData(byte[] message) {
        Log.i("X64UHFTab", "Message: " + bytesToHex(message));

        // Test if is a scan message
        if(message[0] > 5 && (message[0x02] & 0XFF) == (UHF_SCAN_CODE & 0XFF)) {
            // Get EPC from index 4, leaving out the trailing 2 CRC bytes
            byte[] epcData = Arrays.copyOfRange(message, 4, message.length - 2);
            String value = bytesToHex(epcData);
            onValue(value);
        }
    }

    /**
     * Recomputes the CRC over all but the last two bytes and compares it with them, low byte
     * first, the same order in which the frame builders below write it. Frames of two bytes or
     * fewer hold no data to check and are rejected.
     */
    private static boolean isValidCrc(byte[] message) {
        if(message.length <= 2) {
            return false;
        }

        byte[] crcData = Arrays.copyOf(message, message.length-2);
        int newCrc = crc16(crcData);

        int expectedCrcLeft = message[message.length - 2] & 0xFF;
        int expectedCrcRight = message[message.length - 1] & 0xFF;

        if(expectedCrcLeft != (newCrc & 0xFF) || expectedCrcRight != ((newCrc >> 8) & 0xFF)) {
            return false;
        }
        return true;
    }

    /**
     * Builds the frame for currentState and moves the state to the next setup step before writing,
     * so a failed write is not retried and the next pass sends the following command. INVENTORY,
     * and any state without its own case such as ACOUSTO_OPTIC, sends the inventory frame and
     * leaves the state unchanged.
     */
    private void startSending(UsbSerialPort port) {
        try {
            byte[] data;
            switch (currentState) {
                case INVENTORY: {
                    data = getInventoryMessage();
                    break;
                }
                case INFO: {
                    data = getInfoMessage();
                    currentState = DeviceState.POWER;
                    break;
                }
                case POWER: {
                    data = getPowerMessage();
                    currentState = DeviceState.SCAN_TIME;
                    break;
                }
                case SCAN_TIME: {
                    data = getScanTimeMessage();
                    currentState = DeviceState.GET_WORK_MODE;
                    break;
                }
                case SET_WORK_MODE: {
                    data = getSetWorkModeMessage();
                    currentState = DeviceState.INVENTORY;
                    break;
                }
                case GET_WORK_MODE: {
                    data = getGetWorkModeMessage();
                    currentState = DeviceState.SET_WORK_MODE;
                    break;
                }
                default: {
                    data = getInventoryMessage();
                }
            }

            port.write(data, COM_TIMEOUT);
        }
        catch(Exception e) {
            Log.i("X64UHFTab", "Exception: "+ e.getMessage());
            e.printStackTrace(System.out);
        }
    }

    /**
     * Returns false when no serial driver or no driver with the target product name is found, or
     * when opening throws; it returns true both after starting the loop and after only asking for
     * permission, so true does not mean the port is open.
     */
    public boolean initialize(Context context) {
        boolean result = true;
        this.context = context;

        try {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            // Dump all the devices
            Iterator i = manager.getDeviceList().values().iterator();
            while (i.hasNext()) {
                UsbDevice device = (UsbDevice) i.next();
                Log.i("X64UHFTab", "Device: " + device.toString());
            }

            // Find all available drivers from attached devices.
            List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
            if (availableDrivers.isEmpty()) {
                Log.i("X64UHFTab", "Driver: " + "No device found");
                return false;
            }

            // Pick the driver whose device product name matches the target device.
            UsbSerialDriver driver = null;
            Log.i("X64UHFTab", "##### Listing drivers: " + availableDrivers.size());
            for (UsbSerialDriver foundDriver : availableDrivers) {
                // If several drivers match, the last one in the list wins, because the loop keeps
                // overwriting driver.
                if (TARGET_DEVICE_NAME.equals(foundDriver.getDevice().getProductName())) {
                    driver = foundDriver;
                }

                Log.i("X64UHFTab", "Driver: " + foundDriver.getDevice().getDeviceName() + " - " + foundDriver.getDevice().toString());
            }

            if(driver == null) {
                return false;
            }

            connection = manager.openDevice(driver.getDevice());

            // openDevice gives null without USB permission; the request ends this call, and
            // usbReceiver repeats initialize after the user answers.
            if (connection == null) {
                // FLAG_MUTABLE lets the system add the device and the grant result before
                // broadcasting; the intent is explicit to this app.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
                final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                // registering receiver for broadcast note that usbReceiver is the anonymous
                // broadcast receiver object
                context.registerReceiver(usbReceiver, filter);

                // added permission dialog box
                Log.i("X64UHFTab", "Requesting");
                manager.requestPermission(driver.getDevice(), mPermissionIntent);
                return true;
            }
            else {
                Log.i("X64UHFTab", "Num Ports:" + driver.getPorts().size());
                // A driver with no ports would throw here and end up in the catch below.
                port = driver.getPorts().get(0); // Most devices have just one port (port 0)
                port.open(connection);
                // 57600 baud, 8 data bits, one stop bit, no parity.
                port.setParameters(57600, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

                // Each pass sends the next setup command while one remains, sleeps currentScanWait
                // milliseconds, then reads once; every step rechecks both the interrupt flag and
                // interrupting, because stop can run between steps.
                thread = new Thread() {
                    @Override
                    public void run() {
                        while (!this.isInterrupted()) {
                            if (currentState != DeviceState.INVENTORY) {
                                if (!this.isInterrupted() && !interrupting) {
                                    startSending(port);
                                }
                            }

                            if (!this.isInterrupted() && !interrupting) {
                                try {
                                    Thread.sleep(currentScanWait);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    // Sleep clears the interrupt flag; restore it so the loop ends
                                    this.interrupt();
                                }
                            }

                            if (!this.isInterrupted() && !interrupting) {
                                startReading(port);
                            }
                        }
                    }
                };
                thread.start();
            }
        }
        catch (Exception e)
        {
            Log.e("X64UHFTab", "Initialization failed", e);
            result = false;
        }
        return result;
    }

    /**
     * Frame layout shared by the builders below: the count of following bytes, 0x00, the command
     * code, any argument bytes, then the CRC of all of these, low byte first. Here 0x04 counts the
     * 0x00, the code and the two CRC bytes.
     */
    private byte[] getInventoryMessage() {
        byte[] preData = { 0x04, 0x00, UHF_INVENTORY_CODE };
        int crc = crc16(preData);
        int left = crc & 0xFF;
        int right = (crc >> 8) & 0xFF;
        return new byte[] { 0x04, 0x00, UHF_INVENTORY_CODE, (byte) left, (byte) right };
    }

    /**
     * 0x05 is one more than in the inventory frame, to count the UHF_POWER argument byte.
     */
    private byte[] getPowerMessage() {
        byte[] preData = { 0x05, 0x00, UHF_POWER_CODE, UHF_POWER };
        int crc = crc16(preData);
        int left = crc & 0xFF;
        int right = (crc >> 8) & 0xFF;
        return new byte[] { 0x05, 0x00, UHF_POWER_CODE, UHF_POWER, (byte) left, (byte) right };
    }

    private byte[] getInfoMessage() {
        byte[] preData = { 0x04, 0x00, UHF_INFO_CODE };
        int crc = crc16(preData);
        int left = crc & 0xFF;
        int right = (crc >> 8) & 0xFF;
        return new byte[] { 0x04, 0x00, UHF_INFO_CODE, (byte) left, (byte) right };
    }

    private byte[] getScanTimeMessage() {
        byte[] preData = { 0x05, 0x00, UHF_SCAN_TIME_CODE, UHF_SCAN_TIME };
        int crc = crc16(preData);
        int left = crc & 0xFF;
        int right = (crc >> 8) & 0xFF;
        return new byte[] { 0x05, 0x00, UHF_SCAN_TIME_CODE, UHF_SCAN_TIME, (byte) left, (byte) right };
    }

    private byte[] getAcoustoOpticMessage() {
        byte[] preData = { 0x07, 0x00, UHF_ACOUSTO_OPTIC_CODE, 0x00, 0x01, 0x00 };
        int crc = crc16(preData);
        int left = crc & 0xFF;
        int right = (crc >> 8) & 0xFF;
        return new byte[] { 0x07, 0x00, UHF_ACOUSTO_OPTIC_CODE, 0x00, 0x01, 0x00, (byte) left, (byte) right };
    }


    private byte[] getGetWorkModeMessage()
    {
        byte[] preData = { 0x04, 0x00, UHF_GET_WORK_MODE_CODE };
        int crc = crc16(preData);
        int left = crc & 0xFF;
        int right = (crc >> 8) & 0xFF;
        return new byte[] { 0x04, 0x00, UHF_GET_WORK_MODE_CODE, (byte) left, (byte) right };
    }

    private byte[] getSetWorkModeMessage()
    {
        // 0x0A counts the 0x00, the code, six argument bytes and the two CRC bytes, 10 in all.
        byte[] preData = { 0x0A, 0x00, UHF_WORK_MODE_CODE, 0x01, 0x06, 0x04, 0x00, 0x01, 0x00 };
        int crc = crc16(preData);
        int left = crc & 0xFF;
        int right = (crc >> 8) & 0xFF;
        return new byte[] { 0x0A, 0x00, UHF_WORK_MODE_CODE, 0x01, 0x06, 0x04, 0x00, 0x01, 0x00, (byte) left, (byte) right };
    }

    /**
     * Writes each byte as two uppercase hex digits plus a space, so n bytes give 3n characters
     * with a trailing space; for example {0x0A, 0xFF} gives "0A FF ". Masking with 0xFF turns
     * negative bytes into 0–255 before the split into high and low nibble.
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
     * Interrupts the loop and sets interrupting so that nested reads and parsing return early,
     * then closes the port and the connection. It relies on initialize having opened the port,
     * since thread, port and connection are null otherwise.
     */
    public void stop() {
        thread.interrupt();
        interrupting = true;
        try {
            port.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        connection.close();
    }
}
