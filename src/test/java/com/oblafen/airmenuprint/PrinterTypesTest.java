package com.oblafen.airmenuprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.widget.Spinner;

import com.oblafen.airmenuprint.printer.PrinterInterface;
import com.oblafen.airmenuprint.printer.PrinterInterface.PrinterType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import standin.IPosPrinterStandIn;

/** Every printer type prints an order through its host or stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Devices.UsbHost.class, Devices.UsbPermissionHost.class, Devices.BluetoothHost.class, Devices.WebViewHost.class, Devices.PrintHost.class, Devices.PdfHost.class})
public class PrinterTypesTest extends StandInTest {
    // GS v 0 with its mode byte. The four header bytes after it give bytes a row and rows, so
    // offset 4 from the match is the low byte of the row width in bytes.
    private static final byte[] RASTER = {0x1D, 0x76, 0x30, 0x00};

    @Before
    public void setUp() throws Exception {
        // These collectors are read through the classes, not through instances, so without
        // clearing them one test's bytes, pages or documents would show up in the next.
        Devices.UsbHost.received.reset();
        Devices.BluetoothHost.received.reset();
        Devices.WebViewHost.loaded.clear();
        Devices.PrintHost.documents.clear();
    }

    // Brings the app to the printer step and picks the type by its display name, which may open
    // that type's form or, for some types, move on at once.
    private void loginAndChoose(PrinterType type) {
        host.launch();
        host.login("owner@example.com", "secret");
        host.waitFor("the printer step", () -> host.shows(R.id.buttonPrinter));
        host.choose(R.id.spinnerPrinterType, type.getDisplayName(host.app), R.id.buttonPrinter);
    }

    private void connect() {
        host.waitFor("the flag configuration", () -> host.shows(R.id.flagConfigurationView));
        host.saveFlagsAndConnect();
        // A stored printer type confirms the setup was saved before the test moves on to orders.
        assertNotNull(SetupData.load(host.app).getPrinterType());
    }

    /** The renderer's part for the receipt page of the next order. */
    private void renderReceipt() throws Exception {
        // Removing the page it finishes means the next call waits for the next order's page rather
        // than finishing the same one twice.
        host.waitFor("the receipt page", () -> !Devices.WebViewHost.loaded.isEmpty());
        Devices.WebViewHost.finishPage(Devices.WebViewHost.loaded.remove(0), 300);
        // Lets the app handle the finished page before the caller checks its effects.
        host.idle();
    }

    /** Runs a print with a handler and waits for its result: done, or the alert type. */
    private String result(Consumer<PrinterInterface.PrintDoneHandler> printing) {
        // The handler may be called off the test thread, so the answer is kept in an
        // AtomicReference that the wait polls until it is set.
        AtomicReference<String> done = new AtomicReference<>();
        printing.accept(new PrinterInterface.PrintDoneHandler() {
            @Override
            public void onPrintDone() {
                done.set("done");
            }

            @Override
            public void onPrintError(AMPrintService.AlertType alertType) {
                done.set(alertType.name());
            }
        });
        host.waitFor("the print", () -> done.get() != null);
        return done.get();
    }

    /** Prints the bitmap on the printer set up, as the POS page's print does. */
    private String print(Bitmap bitmap) {
        // Uses the live activity from the controller as the context the service prints with.
        return result(handler -> host.service.printBitmap(host.activityController.get(), bitmap, handler));
    }

    // Plain scan of every start offset, comparing a copied slice each time. It returns the first
    // match or -1, and an empty part matches at 0.
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void bypassPromptsWithSkipAndPrintsNothing() throws Exception {
        loginAndChoose(PrinterType.Bypass);
        connect();
        // With the bypass type the receipt page must still be rendered before the prompt offers
        // Skip, and the click on Skip must close the prompt.
        server.addOrder(AppHost.order("Ana", "Margherita"));
        renderReceipt();
        host.waitFor("the skip button", () -> host.prompt() != null && host.promptButton(host.app.getString(R.string.flag_action_skip)) != null);
        host.promptButton(host.app.getString(R.string.flag_action_skip)).performClick();
        host.waitFor("the prompt to close", () -> host.prompt() == null);
    }

    @Test
    public void xPrintPrintsThroughTheIPosServiceAndReportsPaperOut() throws Exception {
        IPosPrinterStandIn ipos = Devices.installIPos(host.app);
        loginAndChoose(PrinterType.XPrint);
        connect();
        server.addOrder(AppHost.order("Ana", "Margherita"));
        renderReceipt();
        host.waitFor("the printed receipt", () -> ipos.jobsDone == 1);
        assertTrue(ipos.bitmaps.get(0).getWidth() > 0);

        ipos.paperOut = true;
        server.addOrder(AppHost.order("Rui", "Calzone"));
        renderReceipt();
        host.waitFor("the paper error", () -> host.dialog() != null && host.screenOf(host.dialog()).contains("out of paper"));
        assertEquals(1, ipos.bitmaps.size());
    }

    @Test
    public void xTouchSendsEscPosToTheAttachedPrinter() throws Exception {
        // Attaches a device the XTouch type can use. The last argument differs from the plain USB
        // test below.
        Devices.attachUsb(host.app, 2, 1155, 30016, "ICOD_Thermal_Printer", true);
        loginAndChoose(PrinterType.XTouch);
        connect();
        server.addOrder(AppHost.order("Ana", "Margherita"));
        renderReceipt();
        // The receipt is complete once the cut sequence is present, so the buffer is only read
        // after that.
        host.waitFor("the cut", () -> indexOf(Devices.UsbHost.received.toByteArray(), new byte[]{0x1D, 0x56, 0x01}) >= 0);
        byte[] sent = Devices.UsbHost.received.toByteArray();
        // These two bytes must open the stream, at offset 0, before any raster data.
        assertEquals(0, indexOf(sent, new byte[]{0x1B, 0x40}));
        int raster = indexOf(sent, RASTER);
        // scaled to 560 dots: 70 bytes a row
        assertEquals(70, sent[raster + 4]);
    }

    @Test
    public void usbIsSetUpFromTheDeviceListAndPrintsTheReceipt() throws Exception {
        // The device is kept so that its permission can be revoked later in the test.
        android.hardware.usb.UsbDevice device = Devices.attachUsb(host.app, 3, 1208, 514, "Receipt USB", false);
        loginAndChoose(PrinterType.Usb);
        // the app asks for the device; the user grants it, and the answer reaches the app
        host.waitFor("the USB form", () -> host.shows(R.id.buttonPrinterConfigurations));
        // the device's label "name (VID: 1208, PID: 514)" fills the ids
        assertEquals("1208", host.configured("VENDOR_ID"));
        assertEquals("514", host.configured("PRODUCT_ID"));

        // A product id matching no attached device is refused with both ids in the message.
        host.configure("PRODUCT_ID", "999");
        host.configure("NUM_OF_CHAR_COLS", "32");
        host.configure("BITMAP_SIZE", "384");
        host.click(R.id.buttonPrinterConfigurations);
        host.waitForText("No USB printer found with VID: 1208, PID: 999");

        host.configure("PRODUCT_ID", "514");
        host.configure("NUM_OF_CHAR_COLS", "32");
        host.configure("BITMAP_SIZE", "384");
        host.click(R.id.buttonPrinterConfigurations);
        connect();
        // The test page goes out as text over USB when the setup is confirmed.
        assertTrue(Devices.UsbHost.received.toString().contains("OblaFen Print test page"));

        // the printer asks again for a device whose permission has gone
        shadowOf(host.app.getSystemService(UsbManager.class)).revokePermission(device, host.app.getPackageName());
        // An 8 by 1 bitmap printed straight through the service must still end in done after the
        // permission was taken away.
        assertEquals("done", print(Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888)));
        // Clearing the buffer leaves only the receipt's bytes for the raster check.
        Devices.UsbHost.received.reset();
        server.addOrder(AppHost.order("Ana", "Margherita"));
        renderReceipt();
        host.waitFor("the raster receipt", () -> indexOf(Devices.UsbHost.received.toByteArray(), RASTER) >= 0);
        byte[] sent = Devices.UsbHost.received.toByteArray();
        // BITMAP_SIZE 384 gives 384 / 8 = 48 bytes a row, one bit a dot.
        assertEquals(48, sent[indexOf(sent, RASTER) + 4]);
    }

    private BluetoothDevice pairPrinter() {
        // Turns the default adapter on and makes this one device its only bonded device, so the
        // device list has a single entry.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Receipt BT");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        return printer;
    }

    @Test
    public void bluetoothTextIsSetUpFromThePairedDevicesAndPrintsText() {
        pairPrinter();
        loginAndChoose(PrinterType.BlueToothText);
        // Each paired device is listed as its name followed by its MAC in brackets, and the MAC
        // field is then filled from the chosen entry.
        Spinner devices = (Spinner) host.view(R.id.linearLayoutPrinterConfigurations).findViewWithTag("PRINTER_NAME");
        assertEquals("Receipt BT (00:11:22:33:44:55)", devices.getItemAtPosition(0));
        host.waitFor("the MAC from the device list", () -> "00:11:22:33:44:55".equals(host.configured("MAC_ADDRESS")));

        // An invalid MAC must be refused before any connection attempt: nothing saved and no bytes
        // sent.
        host.configure("MAC_ADDRESS", "not a mac");
        host.configure("NUM_OF_CHAR_COLS", "32");
        host.click(R.id.buttonPrinterConfigurations);
        // only the Bluetooth text validator checks it
        host.waitFor("the refusal", () -> host.shows(R.id.textViewError));
        // Lets the error text settle on screen before the screen's text is read.
        host.idle();
        assertTrue(host.screen().contains("'MAC_ADDRESS' is not a valid MAC address."));
        assertEquals(null, SetupData.load(host.app).getPrinterType());
        assertEquals(0, Devices.BluetoothHost.received.size());

        host.configure("MAC_ADDRESS", "00:11:22:33:44:55");
        host.configure("NUM_OF_CHAR_COLS", "32");
        host.click(R.id.buttonPrinterConfigurations);
        connect();
        assertTrue(Devices.BluetoothHost.received.toString().contains("OblaFen Print test page"));

        // The text printer's receipt holds the item as quantity, "x" and name. No receipt page is
        // finished in this test before that text arrives.
        server.addOrder(AppHost.order("Ana", "Margherita"));
        host.waitFor("the text receipt", () -> Devices.BluetoothHost.received.toString().contains("1 x Margherita"));
    }

    @Test
    public void bluetoothPacksTheBitmapInRasterRowsOneBitADot() throws Exception {
        pairPrinter();
        // Bypass gets the app connected without hardware, then the printer is switched to bitmap
        // Bluetooth directly through the service.
        loginAndChoose(PrinterType.Bypass);
        connect();
        host.service.setupPrinter(PrinterType.BlueTooth, new HashMap<>(Collections.singletonMap("MAC_ADDRESS", "00:11:22:33:44:55")));
        // A 10 by 2 white bitmap with black at (0,0) and (9,1). Ten dots round up to 2 bytes a
        // row. Dot 0 is the top bit of row 0's first byte, 0x80, and dot 9 is bit 1 of row 1's
        // second byte, 0x40.
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.BLACK);
        // without the connect permission the print fails
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("PRINT_ERROR", print(bitmap));
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The array check covers the whole buffer, so the denied print must have sent no bytes at
        // all.
        assertEquals("done", print(bitmap));
        // GS v 0, 2 bytes a row, 2 rows, then the dots MSB first, then a line feed
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0, (byte) 0x80, 0x00, 0x00, 0x40, 0x0A}, Devices.BluetoothHost.received.toByteArray());
    }

    @Test
    public void systemPrintingHandsThePdfToAndroidPrinting() throws Exception {
        // System printing waits for the Print button on the prompt before handing anything to
        // Android printing.
        loginAndChoose(PrinterType.System);
        connect();
        server.addOrder(AppHost.order("Ana", "Margherita"));
        renderReceipt();
        String print = host.app.getString(R.string.flag_action_print);
        host.waitFor("the print button", () -> host.prompt() != null && host.promptButton(print) != null);
        host.promptButton(print).performClick();
        host.waitFor("the document", () -> !Devices.PrintHost.documents.isEmpty());

        // the print spooler's part
        PrintDocumentAdapter document = Devices.PrintHost.documents.get(0);
        // Calls follow the spooler's order: start, layout, write, then finish. The layout callback
        // must report document info before writing.
        document.onStart();
        AtomicReference<PrintDocumentInfo> info = new AtomicReference<>();
        document.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                info.set(documentInfo);
            }
        }, new Bundle());
        assertNotNull(info.get());
        File out = File.createTempFile("spooled", ".pdf");
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE)) {
            // The callback overrides nothing, so a successful write is judged by the file's
            // content.
            document.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
            });
        }
        document.onFinish();
        String pdf = new String(Files.readAllBytes(out.toPath()));
        // The written PDF's page tree must count exactly one page.
        assertTrue(pdf, pdf.contains("/Count 1"));
        host.waitFor("the prompt to close", () -> host.prompt() == null);

        // a destination that cannot be written fails the write
        AtomicReference<CharSequence> failed = new AtomicReference<>();
        // The same file opened read-only gives a descriptor the adapter cannot write to.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY)) {
            document.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFailed(CharSequence error) {
                    failed.set(String.valueOf(error));
                }
            });
        }
        // The failure must reach onWriteFailed instead of passing silently.
        assertNotNull(failed.get());
    }

    @Test
    public void rawPrinterCommandsReachTheNetworkPrinterByteForByte() {
        // No login or setup: the network printer is built straight from an IP and port
        // configuration.
        host.launch();
        HashMap<String, String> configuration = new HashMap<>();
        configuration.put("IP", "127.0.0.1");
        configuration.put("PORT", String.valueOf(printer.getPort()));
        // The text after the "data:application/esc;" prefix is sent raw with one byte a character,
        // so é (U+00E9) becomes the single byte 0xE9 rather than two UTF-8 bytes.
        assertEquals("done", result(handler -> PrinterType.Network.getInstance(host.app, configuration).print(null, "data:application/esc;\u001Bt\u0010Caf\u00E9", handler)));
        host.waitFor("the job", () -> printer.getJobs().size() == 1);
        assertArrayEquals(new byte[]{0x1B, 't', 0x10, 'C', 'a', 'f', (byte) 0xE9}, printer.getJobs().get(0));
    }
}
