package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.Collections;
import java.util.List;

/**
 * Small replacement for usb-serial-for-android's driver (stubs/): one port over the device's bulk
 * interface.
 */
public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, UsbInterface usbInterface) {
        this.device = device;
        // Always exactly one port, while the library's drivers for multi-port chips list several.
        this.ports = Collections.singletonList(new UsbSerialPort(usbInterface));
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    @Override
    public String toString() {
        return "UsbSerialDriver{" + device.getDeviceName() + "}";
    }
}
