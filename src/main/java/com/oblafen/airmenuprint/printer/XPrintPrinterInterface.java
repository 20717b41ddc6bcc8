/*
 * Sends print jobs to a printer service reached through Android service binding. initPrinter binds
 * to the service, and the connection callback stores the service proxy in a field that every print
 * path uses, so printing needs the binding to have connected first. Bitmap jobs run as a chain of
 * asynchronous calls: each page's callback starts the next page, and the last page triggers a
 * final perform-print call whose callback reports the outcome. String jobs send raw command bytes
 * in a single call. Every outcome, including thrown exceptions, reaches the caller only through
 * the PrintDoneHandler.
 */
package com.oblafen.airmenuprint.printer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.oblafen.airmenuprint.AMPrintService;
import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

public class XPrintPrinterInterface implements PrinterInterface {

    /**
     * Marker substrings searched for with contains() in the text the service passes to
     * onReturnString. Each callback checks NO_PAPER_ERROR before the success markers, so a result
     * containing both is treated as no paper.
     */
    private String NO_PAPER_ERROR = "Paper Less";
    private String PRINT_OK = "DATA OK";
    private String NO_ERROR = "NO ERROR";
    private String PASSED_OK = "Passed OK!";

    /**
     * Set when the binding connects and reset to null on disconnect. Until it connects, each print
     * path throws NullPointerException on this field, which the surrounding catch blocks report as
     * PRINT_ERROR.
     */
    private IPosPrinterService mIPosPrinterService;

    public XPrintPrinterInterface(HashMap<String,String> params) {
    }

    @Override
    public void initPrinter(Context context) {
        // Binding is asynchronous: bindService returns before onServiceConnected runs, so the
        // service field can still be null right after this method returns. BIND_AUTO_CREATE starts
        // the service if it is not already running.
        Intent intent = new Intent();
        intent.setPackage("com.iposprinter.iposprinterservice");
        intent.setAction("com.iposprinter.iposprinterservice.IPosPrintService");
        context.bindService(intent, connectService, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void print(Activity activity, List<Bitmap> bitmaps, PrinterInterface.PrintDoneHandler printDoneHandler) {
        try {
            Log.i("XPrint", "printing");
            // Starts the page chain at index 0 and returns once the first page is handed to the
            // service; completion arrives later through the callbacks. An empty list fails at
            // bitmaps.get(0) and is reported below as PRINT_ERROR.
            startPrint(bitmaps, 0, printDoneHandler);
        } catch (Exception e) {
            // Catches only exceptions thrown while queuing the first page; failures on later pages
            // are handled inside the callbacks.
            Log.i("XPrint", "Printing error: " + e.getMessage());
            e.printStackTrace();
            printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
        }
    }

    @Override
    public void print(Activity activity, String data, PrinterInterface.PrintDoneHandler printDoneHandler) {
        try {
            Log.i("XPrint", "printing");
            startPrint(data, printDoneHandler);
        } catch (Exception e) {
            Log.i("XPrint", "Printing error: " + e.getMessage());
            e.printStackTrace();
            printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
        }
    }

    @Override
    public PrinterInterface.SupportedFormat getPreferredSupportedFormat() {
        return PrinterInterface.SupportedFormat.BITMAP;
    }

    public static boolean isSupported(Context context) {
        // Support here means only that the service package is installed: getPackageInfo throws
        // NameNotFoundException when it is absent. Whether binding succeeds is not checked.
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.iposprinter.iposprinterservice", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    private ServiceConnection connectService = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIPosPrinterService = IPosPrinterService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIPosPrinterService = null;
        }
    };

    /**
     * Pages advance through the callbacks rather than a loop: a successful result for page index
     * calls this method again with index + 1. With three bitmaps, indexes 0, 1 and 2 print in
     * turn; after index 2, nextIndex is 3, which equals the size, so continuePrint runs.
     */
    private void startPrint(final List<Bitmap> bitmaps, final int index, final PrinterInterface.PrintDoneHandler printDoneHandler) throws RemoteException {
        mIPosPrinterService.printBitmap(0, 16, bitmaps.get(index),new IPosPrinterCallback.Stub() {
            @Override
            public void onRunResult(final boolean isSuccess) throws RemoteException {
                try {
                    if (isSuccess) {
                        int nextIndex = index + 1;
                        if (nextIndex < bitmaps.size()) {
                            startPrint(bitmaps, nextIndex, printDoneHandler);
                        } else {
                            continuePrint(printDoneHandler);
                        }
                    } else {
                        Log.i("XPrint", "Printing not successfull A");
                        printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                    }
                } catch (Exception e) {
                    Log.i("XPrint", "Printing not successfull C: " + e.getMessage());
                    printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                }
            }

            @Override
            public void onReturnString(final String result) {
                try {
                    // On no paper it still issues printerPerformPrint and reports
                    // PRINT_ERROR_NO_PAPER from that call's callbacks, whatever they return.
                    if (result.contains(NO_PAPER_ERROR)) {
                        Log.i("XPrint", "No paper");
                        mIPosPrinterService.printerPerformPrint(100, new IPosPrinterCallback.Stub() {
                            @Override
                            public void onRunResult(boolean isSuccess) throws RemoteException {
                                printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR_NO_PAPER);
                            }

                            @Override
                            public void onReturnString(String value) throws RemoteException {
                                printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR_NO_PAPER);
                            }
                        });
                    } else if (result.contains(PRINT_OK)) {
                        // A string containing DATA OK counts the same as a true run result: move
                        // to the next page or finish.
                        int nextIndex = index + 1;
                        if (nextIndex < bitmaps.size()) {
                            startPrint(bitmaps, nextIndex, printDoneHandler);
                        } else {
                            continuePrint(printDoneHandler);
                        }
                    } else {
                        Log.i("XPrint", "Unexpected return");
                        printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                    }
                } catch (Exception e) {
                    Log.i("XPrint", "Printing not successfull D: " + e.getMessage());
                    printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                }
            }
        });
    }
    /**
     * Final step after the last page. Success is a true run result or a string containing NO
     * ERROR, and paper-out maps to PRINT_ERROR_NO_PAPER. These callbacks have no try/catch, so
     * exceptions from the handler are not caught here.
     */
    private void continuePrint(final PrinterInterface.PrintDoneHandler printDoneHandler) throws RemoteException {
        mIPosPrinterService.printerPerformPrint(100, new IPosPrinterCallback.Stub() {
            @Override
            public void onRunResult(final boolean isSuccess) throws RemoteException {
                if (isSuccess) {
                    Log.i("XPrint", "Printing success");
                    printDoneHandler.onPrintDone();
                } else {
                    Log.i("XPrint", "Printing not successfull B");
                    printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                }
            }

            @Override
            public void onReturnString(final String result) throws RemoteException {
                if (result.contains(NO_PAPER_ERROR)) {
                    Log.i("XPrint", "No paper");
                    printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR_NO_PAPER);
                } else if (result.contains(NO_ERROR)) {
                    Log.i("XPrint", "Printing success");
                    printDoneHandler.onPrintDone();
                } else {
                    Log.i("XPrint", "Unexpected return");
                    printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                }
            }
        });
    }

    /**
     * Only strings starting with "data:application/esc;" are accepted. The rest is sent unchanged
     * as raw printer bytes, one byte a character. For example, "data:application/esc;AB" sends the
     * two bytes of "AB".
     */
    private void startPrint(final String data, final PrinterInterface.PrintDoneHandler printDoneHandler) throws RemoteException {
            if (data.startsWith("data:application/esc;")) {
                String raw = data.substring("data:application/esc;".length());
                // On success the handler is told done directly, with no follow-up
                // printerPerformPrint call as in the bitmap path.
                mIPosPrinterService.sendUserCMDData(raw.getBytes(StandardCharsets.ISO_8859_1), new IPosPrinterCallback.Stub() {
                    @Override
                    public void onRunResult(final boolean isSuccess) throws RemoteException {
                        try {
                            if (isSuccess) {
                                printDoneHandler.onPrintDone();
                            } else {
                                Log.i("XPrint", "Printing not successfull A");
                                printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                            }
                        } catch (Exception e) {
                            Log.i("XPrint", "Printing not successfull C: " + e.getMessage());
                            printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                        }
                    }

                    @Override
                    public void onReturnString(final String result) {
                        try {
                            if (result.contains(NO_PAPER_ERROR)) {
                                Log.i("XPrint", "No paper");
                                mIPosPrinterService.printerPerformPrint(100, new IPosPrinterCallback.Stub() {
                                    @Override
                                    public void onRunResult(boolean isSuccess) throws RemoteException {
                                        printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR_NO_PAPER);
                                    }

                                    @Override
                                    public void onReturnString(String value) throws RemoteException {
                                        printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR_NO_PAPER);
                                    }
                                });
                            } else if (result.contains(PRINT_OK) || result.contains(PASSED_OK)) {
                                // This path accepts either PRINT_OK or PASSED_OK, while the bitmap
                                // path accepts only PRINT_OK.
                                printDoneHandler.onPrintDone();
                            } else {
                                Log.i("XPrint", "Unexpected return");
                                printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                            }
                        } catch (Exception e) {
                            Log.i("XPrint", "Printing not successfull D: " + e.getMessage());
                            printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                        }
                    }
                });
            } else {
                printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
            }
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
