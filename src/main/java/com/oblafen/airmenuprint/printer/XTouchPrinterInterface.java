/*
 * Prints to a USB-attached thermal printer through an ESC/POS library, synchronously on the
 * calling thread. initPrinter finds the device by its USB IDs or product name and connects the
 * PrinterAPI from getInstance(), which both print methods then use, so it must run before
 * printing. Bitmap jobs are scaled to a fixed width, printed page after page, then fed and cut;
 * string jobs send raw command bytes. The PrintDoneHandler is called after the library calls
 * return.
 */
package com.oblafen.airmenuprint.printer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.oblafen.airmenuprint.AMPrintService;
import com.szsicod.print.escpos.PrinterAPI;
import com.szsicod.print.io.USBAPI;
import com.szsicod.print.log.AndroidLogCatStrategy;
import com.szsicod.print.log.Logger;
import com.szsicod.print.log.Utils;
import com.szsicod.print.utils.BitmapUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

public class XTouchPrinterInterface implements PrinterInterface {
    /**
     * Target width in pixels; bitmaps of any other width are scaled to it.
     */
    private static int MAX_PRINT_WIDTH = 560;
    private static String PRINTER_NAME = "ICOD_Thermal_Printer";
    /**
     * Compared as decimal strings: getVendorId() + "" turns 1155 into "1155". A device matches
     * when both IDs match, or when its product name equals PRINTER_NAME.
     */
    private static String VENDOR_ID = "1155", PRODUCT_ID = "30016";

    private PrinterAPI mPrinter;

    @Override
    public void initPrinter(Context context) {
        // Initialize Utils
        Utils.init(context);
        // Initialize printer
        mPrinter = PrinterAPI.getInstance();
        mPrinter.setOutput(true);
        // Set debug log
        Logger.addLogStrategy(new AndroidLogCatStrategy());
        UsbDevice printer = getPrinterUSBDevice(context);
        Log.i("XTouch", "USB device found: " + printer.toString());
        // Initialize USB connector
        USBAPI usbapi = new USBAPI(context, printer);
        mPrinter.connect(usbapi);
        mPrinter.init();
    }

    /**
     * Logs every attached device, then returns the first one that matches, or null when none does;
     * isSupported relies on that null.
     */
    private static UsbDevice getPrinterUSBDevice(Context context) {
        Log.i("XTouch", "Listing USB devices: ");
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Collection<UsbDevice> deviceList = usbManager.getDeviceList().values();
        for (UsbDevice usbDevice : deviceList) {
            Log.i("XTouch", usbDevice.getDeviceName() + " - " + usbDevice.toString());
        }
        for (UsbDevice usbDevice : deviceList) {
            if ((VENDOR_ID.equals(usbDevice.getVendorId() + "") && PRODUCT_ID.equals(usbDevice.getProductId() + ""))
                    || PRINTER_NAME.equals(usbDevice.getProductName())) {
                return usbDevice;
            }
        }
        return null;
    }

    @Override
    public void print(Activity activity, List<Bitmap> bitmaps, PrintDoneHandler printDoneHandler) {
        try {
            // All pages are sent inside one try block. An exception on any page reports
            // PRINT_ERROR and skips the feeds, the cut and onPrintDone, though earlier pages were
            // already sent.
            for (Bitmap bitmap : bitmaps) {
                if (bitmap.getWidth() != MAX_PRINT_WIDTH) {
                    // Keeps the aspect ratio using integer division: a 384×768 bitmap becomes 560
                    // wide and 768*560/384 = 1120 tall.
                    bitmap = BitmapUtils.reSize(bitmap, MAX_PRINT_WIDTH,
                            (bitmap.getHeight() * MAX_PRINT_WIDTH) / bitmap.getWidth());
                }
                mPrinter.printRasterBitmap(bitmap);
            }
            // Five feeds and one half cut come after the last page only, not between pages.
            mPrinter.printFeed();
            mPrinter.printFeed();
            mPrinter.printFeed();
            mPrinter.printFeed();
            mPrinter.printFeed();
            mPrinter.halfCut();
        } catch (Exception e) {
            Log.i("XTouch", "Error printing. " + e.getMessage());
            Log.i("XTouch", Log.getStackTraceString(e));
            printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
            return;
        }
        printDoneHandler.onPrintDone();
    }

    @Override
    public void print(Activity activity, String data, PrintDoneHandler printDoneHandler) {
        try {
            // Data with any other prefix fails without sending anything.
            if (data.startsWith("data:application/esc;")) {
                String raw = data.substring("data:application/esc;".length());
                // The text after the prefix is raw printer bytes, one byte a character.
                mPrinter.sendOrder(raw.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                return;
            }
            // One feed after raw data, and no cut.
            mPrinter.printFeed();
        } catch (Exception e) {
            Log.i("XTouch", "Error printing. " + e.getMessage());
            Log.i("XTouch", Log.getStackTraceString(e));
            printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
            return;
        }
        printDoneHandler.onPrintDone();
    }

    @Override
    public SupportedFormat getPreferredSupportedFormat() {
        return SupportedFormat.BITMAP;
    }

    /**
     * True only while a matching USB device is attached at the time of the call.
     */
    public static boolean isSupported(Context context) {
        return getPrinterUSBDevice(context) != null;
    }

    @Override
    public boolean isBypass() {
        return false;
    }

    @Override
    public boolean isForcePrompt() {
        return false;
    }
}
