/*
 * Turns a list of bitmaps into a multi-page PDF in the app cache and hands that file to the
 * Android print framework, which shows its own dialog and printer choice. createPDF draws each
 * bitmap on its own page and writes the document to a temp file. It then builds a
 * PrintDocumentAdapter whose onWrite copies that file byte for byte into the framework's
 * destination. The done or error callback therefore comes later, from the adapter's lifecycle,
 * unless building the PDF fails first.
 */
package com.oblafen.airmenuprint.printer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;

import com.oblafen.airmenuprint.AMPrintService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SystemPrinterInterface implements PrinterInterface {
    @Override
    public void print(Activity context, List<Bitmap> bitmaps, PrintDoneHandler printDoneHandler) {
        // Returns once the job is queued; success is reported later from the adapter, while a
        // failure to build the PDF is reported before this returns.
        createPDF(context, bitmaps, printDoneHandler);
    }

    @Override
    public void print(Activity context, String receiptPrintData, PrintDoneHandler printDoneHandler) {
        //SYSTEM Not supported
    }

    @Override
    public SupportedFormat getPreferredSupportedFormat() {
        return SupportedFormat.BITMAP;
    }

    @Override
    public void initPrinter(Context context) {
        //Not needed
    }

    /**
     * A failure while building or writing the PDF reports PRINT_ERROR and returns before any print
     * job exists; the outer catch covers creating the adapter and calling PrintManager.print.
     */
    private static void createPDF(Activity mContext, List<Bitmap> bitmaps, PrintDoneHandler printDoneHandler) {

        try {
            File mFile = null;
            File internalCache = mContext.getCacheDir();

            try {
                mFile = File.createTempFile("print_pdf", "pdf", internalCache);
                PdfDocument pdfDocument = new PdfDocument();

                for (Bitmap b : bitmaps) {
                    // The page size equals the bitmap's pixel size in PostScript points, so a 576
                    // x 800 bitmap becomes an 8 x 11.1 inch page; the page number argument is 1
                    // for every page.
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(b.getWidth(), b.getHeight(), 1).create();
                    PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                    Canvas canvas = page.getCanvas();
                    Log.e("PDF", "pdf = " + b.getWidth() + "" + b.getHeight());
                    canvas.drawBitmap(b, 0, 0, null);
                    // PdfDocument allows only one open page at a time, so each page is finished
                    // before the next startPage.
                    pdfDocument.finishPage(page);

                }

                FileOutputStream fileOutputStream;
                try {
                    fileOutputStream = new FileOutputStream(mFile);
                    pdfDocument.writeTo(fileOutputStream);
                    pdfDocument.close();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                    return;
                }

            } catch (IOException e) {
                printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                return;
            }

            // mFile is assigned more than once, so it is not effectively final; this copy lets the
            // anonymous adapter capture it.
            File printFile = mFile;
            PrintDocumentAdapter printDocumentAdapter = new PrintDocumentAdapter() {
                // Set when onWrite fails, so onFinish does not also report success after
                // onPrintError was sent.
                private boolean writeFailed = false;

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {

                    InputStream input = null;
                    OutputStream output = null;

                    try {
                        input = new FileInputStream(printFile);
                        output = new FileOutputStream(destination.getFileDescriptor());

                        byte[] buf = new byte[1024];
                        int bytesRead;

                        // Copies in 1 KB chunks until read returns -1 at end of file.
                        while ((bytesRead = input.read(buf)) > 0) {
                            output.write(buf, 0, bytesRead);
                        }

                        // The whole file is copied whatever ranges were requested, so all pages
                        // are reported as written.
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

                    } catch (Exception e) {
                        writeFailed = true;
                        callback.onWriteFailed(e.getMessage());
                        printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
                    } finally {
                        try {
                            if (input != null) {
                                input.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                    if (cancellationSignal.isCanceled()) {
                        callback.onLayoutCancelled();
                        return;
                    }

                    // No page count is set, so the framework treats it as unknown; passing true
                    // marks the content as changed, which makes the framework ask for a fresh
                    // onWrite.
                    PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("print_pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();

                    callback.onLayoutFinished(pdi, true);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // The framework calls this when the job ends, including when the user cancels
                    // the print dialog, so a cancelled job also reaches onPrintDone unless a write
                    // failed.
                    printFile.delete();
                    // a failed write has reported its error already
                    if (!writeFailed) {
                        printDoneHandler.onPrintDone();
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                }
            };

            PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);
            // Null attributes leave the framework defaults; onLayout and onWrite are then driven
            // by the framework.
            printManager.print("OblaFenPrint",printDocumentAdapter,null);
        } catch (Exception e) {
            printDoneHandler.onPrintError(AMPrintService.AlertType.PRINT_ERROR);
        }

    }

    @Override
    public boolean isForcePrompt() {
        return true;
    }

    @Override
    public boolean isBypass() {
        return false;
    }
}
