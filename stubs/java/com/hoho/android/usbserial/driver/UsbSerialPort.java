package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * Small replacement for usb-serial-for-android's port (stubs/): bulk transfers on the claimed
 * interface, and the line settings sent as a CDC SET_LINE_CODING request.
 */
public class UsbSerialPort {
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final UsbInterface usbInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;

    UsbSerialPort(UsbInterface usbInterface) {
        this.usbInterface = usbInterface;
        this.readEndpoint = findBulk(usbInterface, true);
        this.writeEndpoint = findBulk(usbInterface, false);
    }

    static UsbEndpoint findBulk(UsbInterface usbInterface, boolean in) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == (in ? UsbConstants.USB_DIR_IN : UsbConstants.USB_DIR_OUT)) {
                return endpoint;
            }
        }
        return null;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Could not claim the serial interface");
        }
        this.connection = connection;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // SET_LINE_CODING: baud rate (4 bytes, little endian), stop bits (0 = 1 bit), parity, data bits
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
        // Every device gets this CDC request here, the FTDI and CP210x adapters too, whereas the
        // library sends those chips their own vendor requests.
        if (connection.controlTransfer(0x21, 0x20, 0, usbInterface.getId(), lineCoding, lineCoding.length, 5000) < 0) {
            throw new IOException("Could not set the line parameters");
        }
    }

    public UsbEndpoint getReadEndpoint() {
        return readEndpoint;
    }

    /**
     * Returns the number of bytes read, 0 when nothing arrived within the timeout.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        if (connection == null) {
            throw new IOException("Port not open");
        }
        return Math.max(connection.bulkTransfer(readEndpoint, dest, dest.length, timeout), 0);
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (connection == null || connection.bulkTransfer(writeEndpoint, src, src.length, timeout) < 0) {
            throw new IOException("Write failed");
        }
    }

    public void close() throws IOException {
        if (connection != null) {
            // Only the interface is released; the library's close also closes the
            // UsbDeviceConnection, so here the caller still owns it.
            connection.releaseInterface(usbInterface);
            connection = null;
        }
    }
}
