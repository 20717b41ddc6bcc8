/*
 * Printer implementation that sends nothing: both print overloads report onPrintDone at once
 * without reading the text or bitmaps, and initPrinter does nothing. It reports BITMAP as its
 * preferred format and answers true to both isBypass and isForcePrompt.
 */
package com.oblafen.airmenuprint.printer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

public class BypassPrinterInterface implements PrinterInterface {
    @Override
    public void print(Activity context, List<Bitmap> bmps, PrintDoneHandler printDoneHandler) {
        printDoneHandler.onPrintDone();
    }

    @Override
    public void print(Activity context, String text, PrintDoneHandler printDoneHandler) {
        printDoneHandler.onPrintDone();
    }

    @Override
    public SupportedFormat getPreferredSupportedFormat() {
        return SupportedFormat.BITMAP;
    }

    @Override
    public void initPrinter(Context context) {

    }

    @Override
    public boolean isBypass() {
        return true;
    }

    @Override
    public boolean isForcePrompt() {
        return true;
    }
}
