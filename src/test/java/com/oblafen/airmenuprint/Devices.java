/*
 * Robolectric shadows and helpers that play the hardware and system side for the app's tests. A
 * test turns a shadow on through its config. Each shadow records what the app sends in static
 * lists or streams, which the test reads and may clear. attachUsb and installIPos register a
 * device or a bound service with the shadowed system services before the app looks them up. The
 * USB and Bluetooth shadows collect output bytes, and the USB one also returns replies queued per
 * endpoint number. WebViewHost collects loaded WebViews so that finishPage can complete a page,
 * while PdfHost and PrintHost take the place of PDF output and the spooler.
 */
package com.oblafen.airmenuprint;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothSocket;
import android.app.Application;
import android.app.PendingIntent;
import android.os.Looper;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.IPosPrinterStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The devices' and the renderer's part, where Robolectric's host stops short: what a USB device or
 * a Bluetooth printer receives, what a USB device sends back, the page a WebView renders, and the
 * print spooler.
 */
public class Devices {

    /**
     * A USB device with one interface holding a bulk IN and a bulk OUT endpoint; number tells the
     * devices' endpoints apart (IN 0x80 + number, OUT number).
     */
    public static UsbDevice attachUsb(Context context, int number, int vendorId, int productId, String productName, boolean permission) {
        // The number is appended after "00", so numbers 0 to 9 give distinct names, and 10 gives
        // .../0010.
        String name = "/dev/bus/usb/001/00" + number;
        UsbInterface usbInterface = new UsbInterface(0, 0, "bulk", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        // With number 2, IN is 0x82 (direction bit 0x80) and OUT is 0x02. getEndpointNumber gives
        // 2 for both, so bulkTransfer tells them apart by direction and looks up replies by that
        // number.
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x80 + number, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(number, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        // The builder needs a serial reader to build; this one returns the same serial that is
        // passed to the builder.
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Maker", productName, "1.0",
                new UsbConfiguration[]{configuration}, "S1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "S1";
                    }
                });
        // permission sets whether the app finds access already granted or has to request it, and
        // UsbPermissionHost answers that request.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Installs the iPOS printer service, bound as Android binds it, with the stand-in behind it. */
    public static IPosPrinterStandIn installIPos(Context context) {
        IPosPrinterStandIn ipos = new IPosPrinterStandIn();
        PackageInfo service = new PackageInfo();
        service.packageName = "com.iposprinter.iposprinterservice";
        shadowOf(context.getPackageManager()).installPackage(service);
        Intent bind = new Intent("com.iposprinter.iposprinterservice.IPosPrintService").setPackage(service.packageName);
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(service.packageName, "IPosPrinterService"), ipos);
        return ipos;
    }

    /** Android's USB permission dialog, which the user answers with yes. */
    @Implements(UsbManager.class)
    public static class UsbPermissionHost extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent answer) throws PendingIntent.CanceledException {
            // Permission is granted before the PendingIntent fires, so a check made when the reply
            // arrives already passes; the reply carries the device and a granted flag.
            grantPermission(device);
            answer.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
    }

    /** What the attached USB devices were sent, and what each sends back, by device number. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbHost extends ShadowUsbDeviceConnection {
        /**
         * Static, so bytes from every device connection build up in one stream until a test resets
         * it; writers lock on it.
         */
        public static final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /**
         * Reply queues keyed by endpoint number. The map is concurrent because send and
         * bulkTransfer may run on different threads.
         */
        public static final Map<Integer, BlockingQueue<byte[]>> toSend = new ConcurrentHashMap<>();

        public static void send(int number, byte[] data) {
            // A queue is created on the first reply for a number, so replies can be queued before
            // the app reads the device.
            toSend.computeIfAbsent(number, key -> new LinkedBlockingQueue<>()).add(data);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Delegates to the offset form with offset 0.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // OUT transfers are appended whole and report the full length, so the app never sees a
            // short write.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                synchronized (received) {
                    received.write(buffer, offset, length);
                }
                return length;
            }
            try {
                // Waits for the next reply queued for this endpoint's number, for at least 50 ms;
                // a timeout of 0 waits 50 ms and a timeout of 1000 waits 1000 ms.
                byte[] data = toSend.computeIfAbsent(endpoint.getEndpointNumber(), key -> new LinkedBlockingQueue<>()).poll(Math.max(timeout, 50), TimeUnit.MILLISECONDS);
                // When nothing is queued within the wait, the read returns 0 bytes rather than an
                // error.
                if (data == null) {
                    return 0;
                }
                // Each reply is copied whole starting at offset and is never split across reads,
                // so it must fit in the buffer after offset.
                System.arraycopy(data, 0, buffer, offset, data.length);
                return data.length;
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and returns -1, the failure result of bulkTransfer.
                Thread.currentThread().interrupt();
                return -1;
            }
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Control transfers succeed without exchanging data and report the requested length.
            return length;
        }
    }

    /** What a paired Bluetooth printer received; it takes a new connection after each close. */
    @Implements(BluetoothSocket.class)
    public static class BluetoothHost extends ShadowBluetoothSocket {
        /**
         * Static, so every socket writes into one stream, while the connected flag belongs to each
         * socket.
         */
        public static final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /**
         * Volatile, so a check of isConnected made on another thread sees the latest connect or
         * close.
         */
        private volatile boolean connected;

        @Implementation
        protected void connect() {
            // connect never fails.
            connected = true;
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }

        @Implementation
        protected void close() {
            connected = false;
        }

        @Implementation
        protected OutputStream getOutputStream() {
            // Each call returns a new stream that appends every byte to the shared buffer while
            // holding its lock.
            return new OutputStream() {
                @Override
                public void write(int b) {
                    synchronized (received) {
                        received.write(b);
                    }
                }
            };
        }
    }

    /** Keeps the WebViews that load a page, so a test can do the renderer's part. */
    @Implements(WebView.class)
    public static class WebViewHost extends ShadowWebView {
        /**
         * Static lists shared by all WebViews. They are copy-on-write because app threads add to
         * them while the test thread reads and removes entries.
         */
        public static final List<WebView> loaded = new CopyOnWriteArrayList<>();
        public static final List<String> scripts = new CopyOnWriteArrayList<>();
        /**
         * Robolectric injects the WebView that this shadow belongs to.
         */
        @RealObject
        private WebView webView;

        @Implementation
        protected void loadData(String data, String mimeType, String encoding) {
            super.loadData(data, mimeType, encoding);
            loaded.add(webView);
        }

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // A javascript: URL runs script in the page already loaded, so it is not recorded as a
            // new page.
            if (!url.startsWith("javascript:")) {
                loaded.add(webView);
            }
        }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            loaded.add(webView);
        }

        /** The renderer takes the frame it is laid out in. */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Calls WebView's own setFrame through its PrivateAccess, so the view gets real bounds
            // and getHeight reports the laid-out height.
            return webView.new PrivateAccess().super_setFrame(left, top, right, bottom);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            // The script is recorded after the shadow's own handling of it.
            scripts.add(script);
        }

        /** Android's WebView refuses to be drawn from another thread than the UI thread. */
        @Implementation
        protected void onDraw(Canvas canvas) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new RuntimeException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'.");
            }
            // After the thread check, the @Direct reflector calls WebView's real onDraw, not this
            // shadow, so the call does not recurse.
            reflector(WebViewReflector.class, webView).onDraw(canvas);
        }

        @ForType(WebView.class)
        interface WebViewReflector {
            @Direct
            void onDraw(Canvas canvas);
        }

        /** The page is as high as the frame the renderer laid it out in. */
        @Implementation
        protected int getContentHeight() {
            // Until setFrame lays the view out, its height and so the content height are 0.
            return webView.getHeight();
        }

        /** The renderer draws the page at the display's density. */
        @Implementation
        protected float getScale() {
            return webView.getResources().getDisplayMetrics().density;
        }

        /** The page finished, and its script reports the page's height to the app. */
        public static void finishPage(WebView webView, float height) throws Exception {
            ShadowWebView shadow = shadowOf(webView);
            // Calls the app's WebViewClient with the last loaded URL, as the renderer does once a
            // page has finished.
            shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
            // If the app registered no interface under "MyApp", only onPageFinished runs.
            Object app = shadow.getJavascriptInterface("MyApp");
            if (app != null) {
                // The interface class belongs to the app, so resize(float) is found by reflection;
                // setAccessible allows the call even if that class is not public.
                Method resize = app.getClass().getMethod("resize", float.class);
                resize.setAccessible(true);
                resize.invoke(app, height);
            }
        }
    }

    /** Android's PDF library, which Robolectric lacks: one page per finished page, sized as given. */
    @Implements(PdfDocument.class)
    public static class PdfHost {
        /**
         * Not static: Robolectric creates a shadow for each PdfDocument, so each document has its
         * own page list.
         */
        private final List<PdfDocument.PageInfo> pages = new CopyOnWriteArrayList<>();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) throws Exception {
            // Page's constructor is not public, so it is reached by reflection; each page draws on
            // a blank bitmap of its own width and height.
            Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            page.setAccessible(true);
            return page.newInstance(new Canvas(Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888)), pageInfo);
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            // Only the page's size info is kept, and what was drawn on it is dropped.
            pages.add(page.getInfo());
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            // Object 1 is the catalog and object 2 the page tree, and pages are objects 3 onward,
            // so with two pages Kids lists 3 0 R and 4 0 R.
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Count " + pages.size() + " /Kids [");
            for (int i = 0; i < pages.size(); i++) {
                pdf.append(i + 3).append(" 0 R ");
            }
            pdf.append("] >> endobj\n");
            for (int i = 0; i < pages.size(); i++) {
                // Each page object's MediaBox comes from its stored width and height.
                pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ").append(pages.get(i).getPageWidth()).append(' ').append(pages.get(i).getPageHeight()).append("] >> endobj\n");
            }
            // The trailer points at the catalog, and the text is encoded as US-ASCII.
            out.write(pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
        }

        /**
         * There is nothing to release, since the pages hold only size info.
         */
        @Implementation
        protected void close() {
        }
    }

    /** Android's print spooler: keeps each document handed to printing. */
    @Implements(PrintManager.class)
    public static class PrintHost {
        /**
         * Each print adds its adapter and its job name at the same index, so documents.get(i) goes
         * with names.get(i).
         */
        public static final List<PrintDocumentAdapter> documents = new CopyOnWriteArrayList<>();

        public static final List<String> names = new CopyOnWriteArrayList<>();
        /**
         * Every job shares this one static info object: each print overwrites its state and id,
         * and getPrintJobInfo returns it whatever the id.
         */
        private static final PrintJobInfo queued = new PrintJobInfo();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            documents.add(documentAdapter);
            names.add(printJobName);
            queued.setState(PrintJobInfo.STATE_QUEUED);
            queued.setId(new PrintJobId());
            // PrintJob's constructor is not public, so it is called by reflection with the queued
            // info and the application's PrintManager.
            return ReflectionHelpers.callConstructor(PrintJob.class, ReflectionHelpers.ClassParameter.from(PrintJobInfo.class, queued),
                    ReflectionHelpers.ClassParameter.from(PrintManager.class, RuntimeEnvironment.getApplication().getSystemService(PrintManager.class)));
        }

        @Implementation
        protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
            return queued;
        }
    }
}
