/*
 * Sends bytes to a USB printer: openDevice() claims interface 0 and keeps its last bulk OUT
 * endpoint; writeIO(), called after it, transfers each buffer, throwing on failure.
 */
package com.szsicod.print.io;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Small replacement for the printer vendor's USB connector (stubs/): bulk OUT transfers on the
 * printer's first interface.
 */
public class USBAPI {
    private final UsbManager usbManager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint outEndpoint;

    public USBAPI(Context context, UsbDevice device) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.device = device;
    }

    public void openDevice() {
        UsbInterface usbInterface = device.getInterface(0);
        connection = usbManager.openDevice(device);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            throw new IllegalStateException("Cannot open USB printer " + device.getDeviceName());
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = endpoint;
            }
        }
        if (outEndpoint == null) {
            throw new IllegalStateException("USB printer has no bulk OUT endpoint");
        }
    }

    public void writeIO(byte[] data) {
        if (connection.bulkTransfer(outEndpoint, data, data.length, 5000) < 0) {
            throw new IllegalStateException("USB write failed");
        }
    }
}
