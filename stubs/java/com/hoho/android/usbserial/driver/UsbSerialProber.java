package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for usb-serial-for-android's prober (stubs/): every attached device with a
 * bulk IN and a bulk OUT endpoint on one interface gets a driver.
 */
public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (UsbSerialPort.findBulk(device.getInterface(i), true) != null && UsbSerialPort.findBulk(device.getInterface(i), false) != null) {
                    drivers.add(new UsbSerialDriver(device, device.getInterface(i)));
                    break;
                }
            }
        }
        return drivers;
    }
}
