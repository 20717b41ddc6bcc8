package com.szsicod.print.escpos;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.szsicod.print.io.USBAPI;

/**
 * Small replacement for the printer vendor's SDK (stubs/): ESC/POS commands written to the
 * connected USB device. A failed write throws, so the caller reports a print error.
 */
public class PrinterAPI {
    private static final PrinterAPI INSTANCE = new PrinterAPI();
    private USBAPI io;
    private boolean output;

    public static PrinterAPI getInstance() {
        return INSTANCE;
    }

    public void setOutput(boolean output) {
        this.output = output;
    }

    public void connect(USBAPI io) {
        io.openDevice();
        this.io = io;
    }

    /** ESC @ */
    public void init() {
        sendOrder(new byte[]{0x1B, 0x40});
    }

    /** GS v 0: one bit per dot, dark pixels print. */
    public void printRasterBitmap(Bitmap bitmap) {
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        byte[] data = new byte[8 + widthBytes * height];
        byte[] header = {0x1D, 0x76, 0x30, 0x00, (byte) (widthBytes % 256), (byte) (widthBytes / 256), (byte) (height % 256), (byte) (height / 256)};
        System.arraycopy(header, 0, data, 0, 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                if ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3 < 128) {
                    data[8 + y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        sendOrder(data);
    }

    /** LF */
    public void printFeed() {
        sendOrder(new byte[]{0x0A});
    }

    /** GS V 1 */
    public void halfCut() {
        sendOrder(new byte[]{0x1D, 0x56, 0x01});
    }

    public void sendOrder(byte[] data) {
        if (io == null) {
            throw new IllegalStateException("Printer not connected");
        }
        if (output) {
            Log.d("PrinterAPI", "sending " + data.length + " bytes");
        }
        io.writeIO(data);
    }
}
