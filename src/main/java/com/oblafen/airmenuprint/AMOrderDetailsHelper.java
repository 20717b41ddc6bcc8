/*
 * Turns an order's details into something a printer can take: a list of bitmaps or a text string,
 * handed to an OrderDetailsCallback. getHtmlOrderDetails builds or takes a URL and passes it to
 * drawOffscreen, which picks a path by the URL's prefix or suffix. PDFs are rendered page by page,
 * PNG and JPG files are decoded, and ESC data is passed on as text. Any other URL is fetched as
 * HTML, rendered in an offscreen WebView on the main looper, measured through a JavaScript bridge,
 * drawn into a bitmap and split into segments. getTextOrderDetails fetches plain text instead and
 * normalises its line endings.
 */
package com.oblafen.airmenuprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AMOrderDetailsHelper {

    /**
     * Path appended to the base_url string resource; the query parameters are concatenated
     * straight after the '?'.
     */
    public static final String URL="/OrderDetails?";
    /**
     * Milliseconds allowed for callRequest to connect.
     */
    private static final int CONNECTION_TIMEOUT=5000;
    /**
     * Milliseconds allowed for a read in callRequest; it is also the limit for the whole WebView
     * render in startTimeout.
     */
    private static final int CONNECTION_READ_TIMEOUT=60000;
    public static final int TIMEOUT_TIME=60000;
    /**
     * callRequest replaces a body longer than this many chars with "", which callers then report
     * as an error.
     */
    public static final int MAX_REQUEST_RESPONSE_SIZE=1048576;
    public static final int DEFAULT_BITMAP_SIZE=1200;
    /**
     * WebView width in pixels used when the URL carries neither pageWidth nor bitmapSize.
     */
    public static final int BASE_WIDTH = 1200;
    public static final int DEFAULT_CHAR_COLS=64;
    /**
     * Bitmaps taller than this many pixels are cut into segments by splitBitmaps.
     */
    public static final int MAX_IMAGE_HEIGHT=4096;
    /**
     * PDF pages narrower than this are scaled up to this width, keeping their aspect ratio.
     */
    private static final int MIN_PDF_WIDTH = 1024;
    /**
     * Data URI prefixes recognised by drawOffscreen and drawPdfOffscreen.
     */
    private static final String PNG_DATA_PREFIX="data:image/png;base64,";
    private static final String JPG_DATA_PREFIX="data:image/jpg;base64,";
    private static final String PDF_DATA_PREFIX="data:application/pdf;base64,";

    /**
     * Results arrive through one of these methods, which may run on the caller's thread, on the
     * main thread (HTML path) or on a Timer thread (timeout). The String overload carries ESC data
     * or plain text. Most error paths pass "" and 0.
     */
    public interface OrderDetailsCallback {
        public void onOrderDetailsReady(List<Bitmap> bitmaps);
        public void onOrderDetailsReady(String text);
        public void onOrderDetailsError(String orderDetails, int bitmapSize);
    }

    /**
     * A non-empty url is used as given; otherwise one is built from the ids, none of them
     * URL-encoded. bitmapSize goes into the query and later becomes the WebView width, so
     * bitmapSize=576 renders at 576 px wide.
     */
    public static void getHtmlOrderDetails(final Context context, String enterpriseId, String orderId, String posId, String url, int bitmapSize, final OrderDetailsCallback orderDetailsCallback) {
        Log.i("OrderDetails", "Requesting image for order: "+orderId);
        final String baseUrl = context.getString(R.string.base_url);
        if (url==null || url.isEmpty()) url = baseUrl + URL + "orderId=" + orderId + "&enterpriseId=" + enterpriseId + "&amPrintVersion=" + AMPrintService.getAppVersion(context)+"&executionTime=whenOrdering&posId="+posId+"&bitmapSize="+bitmapSize;
        drawOffscreen(context, url, orderDetailsCallback);
    }

    /**
     * Asks the server for text laid out in textColumns columns; the fetch blocks the calling
     * thread.
     */
    public static void getTextOrderDetails(final Context context, String enterpriseId, String orderId, String posId, int textColumns, final OrderDetailsCallback orderDetailsCallback) {
        Log.i("OrderDetails", "Requesting text for order: "+orderId);
        final String baseUrl = context.getString(R.string.base_url);
        final String url = baseUrl + URL + "orderId=" + orderId + "&enterpriseId=" + enterpriseId + "&amPrintVersion=" + AMPrintService.getAppVersion(context)+"&numOfTextColumns="+textColumns+"&executionTime=whenOrdering&posId="+posId;
        drawTextOffscreen(context, url, orderDetailsCallback);
    }

    /**
     * Order of the checks matters: "data:application/esc;base64," also starts with
     * "data:application/esc;", so the base64 form must be tested first. The .pdf suffix test is
     * case-sensitive, while the .png and .jpg tests lower-case the URL first.
     */
    private static void drawOffscreen(final Context context, String url, final OrderDetailsCallback orderDetailsCallback) {
        if (url.endsWith(".pdf") || url.startsWith(PDF_DATA_PREFIX)) {
            drawPdfOffscreen(context, url, orderDetailsCallback);
        } else if (url.startsWith("data:application/esc;base64,")) {
            String text = url.substring("data:application/esc;base64,".length());
            // ISO-8859-1 maps each decoded byte to exactly one char, so printer command bytes
            // 0-255 pass through the String unchanged.
            url = "data:application/esc;" + new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.ISO_8859_1);
            orderDetailsCallback.onOrderDetailsReady(url);
        } else if (url.startsWith("data:application/esc;")) {
            orderDetailsCallback.onOrderDetailsReady(url);
        } else if (url.startsWith(PNG_DATA_PREFIX) || url.toLowerCase(Locale.ROOT).endsWith(".png") ) {
            drawImageOffscreen(context, url, orderDetailsCallback);
        } else if (url.startsWith(JPG_DATA_PREFIX) || url.toLowerCase(Locale.ROOT).endsWith(".jpg") ) {
            drawImageOffscreen(context, url, orderDetailsCallback);
        } else {
            // A WebView must be created and driven on the UI thread, so the rendering is posted to
            // the main looper.
            final Handler handler = new Handler(Looper.getMainLooper());
            try {
                String js = null;
                int _webviewWidth;
                // A URL without a query gives a null query; getQueryMap then swallows the
                // exception and returns an empty map, so BASE_WIDTH is used.
                Map<String, String> params = getQueryMap(new URL(url).getQuery());
                // pageWidth wins over bitmapSize. The chosen parameter is removed from the URL
                // before the fetch, and a non-numeric value makes parseInt throw into the outer
                // catch.
                if (params.containsKey("pageWidth")) {
                    _webviewWidth = Integer.parseInt(params.get("pageWidth"));
                    url = url.replace("&pageWidth=" + _webviewWidth, "").replace("pageWidth=" + _webviewWidth, "");
                } else if (params.containsKey("bitmapSize")) {
                    _webviewWidth = Integer.parseInt(params.get("bitmapSize"));
                    url = url.replace("&bitmapSize=" + _webviewWidth, "").replace("bitmapSize=" + _webviewWidth, "");

                } else {
                    _webviewWidth = BASE_WIDTH;
                }
                // The JS value is kept still URL-encoded and removed from the request URL; it is
                // decoded only when the page has finished loading.
                if (params.containsKey("JS")) {
                    js = params.get("JS");
                    url = url.replace("&JS=" + js, "").replace("JS=" + js, "");
                }
                // Blocking network call on the current thread; callRequest returns "" on any
                // failure.
                final String html = callRequest(url);
                if (html == null || html.isEmpty()) {
                    Log.i("OrderDetails", "Order html is null or empty.");
                    orderDetailsCallback.onOrderDetailsError("", 0);
                    return;
                }
                final String script = js;
                // A body starting with the ESC control character (0x1B) is taken as printer
                // commands and skips the WebView.
                if (html.startsWith("\u001B")) orderDetailsCallback.onOrderDetailsReady("data:application/esc;" + html);
                else if (html.startsWith("data:application/esc;")) orderDetailsCallback.onOrderDetailsReady(html);
                else {
                    // loadData treats its argument as URL data, where '#' would start a fragment
                    // and cut off the rest, so it is escaped.
                    final String htmlData = html.replace("#", "%23");
                    final int webviewWidth = _webviewWidth;

                    // The Runnable's alreadyHandled and timeoutTimer fields are shared by every
                    // outcome below. Success, load failure and timeout each end through
                    // continueWithSuccess or continueWithError.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Started first so that a load that never finishes still reports
                                // an error after CONNECTION_READ_TIMEOUT.
                                startTimeout();
                                final WebView _webView = new WebView(context);
                                // Lets draw() capture the whole page rather than only the part
                                // that would be on screen.
                                WebView.enableSlowWholeDocumentDraw();
                                _webView.setLayoutParams(new FrameLayout.LayoutParams(webviewWidth, FrameLayout.LayoutParams.WRAP_CONTENT));
                                // Height starts at 1 px; the real height is set once the bridge
                                // reports the content height.
                                _webView.layout(0, 0, webviewWidth, 1);

                                _webView.getSettings().setJavaScriptEnabled(true);

                                _webView.getSettings().setLoadsImagesAutomatically(true);
                                _webView.getSettings().setDomStorageEnabled(true);
                                _webView.getSettings().setAllowContentAccess(true);
                                _webView.getSettings().setAllowFileAccess(true);
                                _webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                                _webView.setWebViewClient(new WebViewClient() {

                                    // Set by the error callbacks and read in onPageFinished, which
                                    // still fires after a failed load.
                                    boolean failedLoading = false;

                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        super.onPageFinished(view, url);
                                            Log.i("OrderDetails", "Order details finished.");
                                            // On a clean load, the optional script runs first and
                                            // then the page reports its height to the bridge,
                                            // which starts the capture.
                                            if (!failedLoading) {
                                                try {
                                                    if (script != null && !script.isEmpty()) {
                                                        // Decoded here because the value was taken raw from
                                                        // the query; it is wrapped in a function that is
                                                        // called at once.
                                                        String str = URLDecoder.decode(script, "UTF-8");
                                                        _webView.loadUrl("javascript:(function(){" + str + "})()");

                                                    }
                                                } catch (Exception e) {
                                                    Log.i("OrderDetails", "Unable to tun JS.");
                                                }
                                                // Calls resize on the object registered as "MyApp",
                                                // passing the body height in CSS pixels.
                                                _webView.loadUrl("javascript:MyApp.resize(document.body.getBoundingClientRect().height)");
                                            } else {
                                                Log.i("OrderDetails", "Order details error.");
                                                continueWithError("", 0);
                                            }

                                    }

                                    // Only a failure of the main document marks the load as
                                    // failed.
                                    @Override
                                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                        super.onReceivedError(view, request, error);
                                        // an image or other part that fails does not fail the order
                                        if (request.isForMainFrame()) failedLoading = true;
                                    }

                                    // Older callback with no request to inspect, so any error
                                    // fails the load.
                                    @SuppressWarnings("deprecation")
                                    @Override
                                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                        super.onReceivedError(view, errorCode, description, failingUrl);
                                        failedLoading = true;
                                    }

                                    // Logs the HTTP status; only a main-frame status fails the
                                    // load.
                                    @Override
                                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                                        super.onReceivedHttpError(view, request, errorResponse);
                                        Log.i("OrderDetails", "Order details error: " + errorResponse.getStatusCode());
                                        if (request.isForMainFrame()) failedLoading = true;
                                    }
                                });
                                // Methods marked @JavascriptInterface are called on a WebView
                                // background thread, so resize posts its work back to the
                                // main-thread handler.
                                _webView.addJavascriptInterface(new Object() {
                                    @JavascriptInterface
                                    public void resize(final float height) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Log.i("OrderDetails", "Requesting image h:" + height);
                                                    Log.i("OrderDetails", "Requesting image h:" + _webView.getScaleY());
                                                    Log.i("OrderDetails", "Requesting image h:" + _webView.getScale());
                                                    // getScale converts CSS pixels to view pixels: a
                                                    // 1500 px page at scale 2.0 is laid out 3000 px
                                                    // tall.
                                                    float yScale = _webView.getScale();
                                                    _webView.getScaleY();
                                                    _webView.setLayoutParams(new FrameLayout.LayoutParams(webviewWidth, FrameLayout.LayoutParams.WRAP_CONTENT));
                                                    _webView.layout(0, 0, webviewWidth, (int) (height * yScale));
                                                    // drawn on the UI thread, as a WebView must be
                                                    handler.postDelayed(new Runnable() {
                                                        // Runs 500 ms after the relayout, so the WebView can
                                                        // redraw at its new size before it is captured.
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // RGB_565 takes 2 bytes per pixel, so a 576 x 3000
                                                                // capture needs about 3.5 MB, half of what ARGB_8888
                                                                // would need.
                                                                Bitmap bitmap = Bitmap.createBitmap(_webView.getWidth(), _webView.getHeight(), Bitmap.Config.RGB_565);
                                                                if (bitmap == null) {
                                                                    Log.e("OrderDetails", "Failed to create bitmap");
                                                                    continueWithError("Bitmap creation failed", 0);
                                                                    return;
                                                                }
                                                                // Create a Canvas to draw the WebView content onto the Bitmap
                                                                Canvas canvas = new Canvas(bitmap);
                                                                _webView.draw(canvas);
                                                                // Split into printable segments and return them
                                                                List<Bitmap> bitmaps = splitBitmaps(bitmap);
                                                                Log.i("OrderDetails", "Requesting image success");
                                                                continueWithSuccess(bitmaps);
                                                            } catch (OutOfMemoryError e) {
                                                                Log.e("OrderDetails", "Out of memory while creating bitmap", e);
                                                                continueWithError("Out of memory", 0);
                                                            } catch (Exception e) {
                                                                Log.e("OrderDetails", "Error creating bitmap", e);
                                                                continueWithError("", 0);
                                                            }
                                                        }
                                                    }, 500);
                                                } catch (Exception e) {
                                                    continueWithError("", 0);
                                                }
                                            }
                                        });
                                    }
                                }, "MyApp");
                                Log.i("OrderDetails", "Loading order details");
                                _webView.loadData(htmlData, "text/html; charset=utf-8", "UTF-8");
                            } catch (Exception e) {
                                Log.i("OrderDetails", "Preparing and loading webview error.");
                                e.printStackTrace();
                                continueWithError("", 0);
                            }
                        }

                        // Makes sure the callback fires at most once, even when the timeout races
                        // with the drawing or a load error.
                        boolean alreadyHandled = false;
                        // synchronized: the timeout and the drawing may end on different threads
                        private synchronized void continueWithError(String htmlData, int errorCode) {
                            // The timer is stopped even when the result is ignored, so a late
                            // outcome still ends the Timer's thread.
                            stopTimeout();
                            if (!alreadyHandled) {
                                alreadyHandled=true;
                                orderDetailsCallback.onOrderDetailsError(htmlData, errorCode);
                            } else Log.i("OrderDetails", "Already handled. Ignored.");
                        }
                        // Same once-only guard as continueWithError, for the bitmap result.
                        private synchronized void continueWithSuccess(List<Bitmap> bitmap) {
                            stopTimeout();
                            if (!alreadyHandled) {
                                alreadyHandled=true;
                                orderDetailsCallback.onOrderDetailsReady(bitmap);
                            } else Log.i("OrderDetails", "Already handled. Ignored.");

                        }
                        Timer timeoutTimer;
                        // Each Timer runs its task on its own background thread; the task reports
                        // an error after CONNECTION_READ_TIMEOUT ms unless stopTimeout cancels it
                        // first.
                        private void startTimeout() {
                            timeoutTimer=null;
                            timeoutTimer = new Timer();
                            timeoutTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Log.i("OrderDetails", "Timeout. Returning error.");
                                    continueWithError("", 0);
                                }
                            }, CONNECTION_READ_TIMEOUT);
                        }
                        // Only called from the synchronized continue methods, which serialises it
                        // against itself.
                        private void stopTimeout() {
                            if (timeoutTimer!=null) {
                                timeoutTimer.cancel();
                                timeoutTimer=null;
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Log.i("OrderDetails", "Requesting image error:"+e.getMessage());
                e.printStackTrace();
                orderDetailsCallback.onOrderDetailsError("", 0);
            }
        }
    }

    /**
     * Splits on '&' and then '=' without URL-decoding. The value is the text between the first and
     * second '=', and a repeated name keeps its last value. A null query throws inside the try,
     * which returns the map built so far.
     */
    private static Map<String, String> getQueryMap(String query) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            String[] params = query.split("&");
            for (String param : params) {
                String name = param.split("=")[0];
                String value = "";
                if (param.split("=").length>1) value = param.split("=")[1];
                map.put(name, value);
            }
        } catch (Exception e) {
        }
        return map;
    }

    /**
     * Equal-height segments, all as wide as the source. For height 9000: ceil(9000 / 4096) = 3
     * segments of 3000 rows each, starting at 0, 3000 and 6000. A bitmap at or below the limit is
     * returned as the only element of the list.
     */
    public static List<Bitmap> splitBitmaps(Bitmap bitmap) {
        List<Bitmap> scissoredBitmaps = new ArrayList<>();
        if (bitmap.getHeight() > AMOrderDetailsHelper.MAX_IMAGE_HEIGHT) {
            int segmentCount = (int) Math.ceil((float)bitmap.getHeight() / AMOrderDetailsHelper.MAX_IMAGE_HEIGHT);
            int segmentHeight = bitmap.getHeight() / segmentCount;

            for (int i = 0; i < segmentCount; i++) {
                scissoredBitmaps.add(Bitmap.createBitmap(bitmap, 0, i*segmentHeight, bitmap.getWidth(), segmentHeight));
            }
        } else {
            scissoredBitmaps.add(bitmap);
        }
        return scissoredBitmaps;
    }

    /**
     * Blocking GET that reads the whole body as UTF-8. Every exception is printed and leaves
     * result as "", so the method never returns null; a non-2xx status throws from getInputStream
     * and also yields "".
     */
    private static String callRequest(final String actionUrl) {
        HttpURLConnection con = null;
        InputStream is = null;
        String result = "";
        try {
            con = (HttpURLConnection) (new URL(actionUrl)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setConnectTimeout(CONNECTION_TIMEOUT);
            con.setReadTimeout(CONNECTION_READ_TIMEOUT);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("charset", "utf-8");

            is = con.getInputStream();
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            BufferedReader buffreader = new BufferedReader(reader);
            StringBuilder builder = new StringBuilder();
            int lenb = 0;
            char[] buffer = new char[1024];
            // read returns -1 at end of stream, which ends the loop.
            while ((lenb = buffreader.read(buffer)) > 0) {
                for (int i = 0; i < lenb; i++) {
                    builder.append((char) buffer[i]);
                }
            }
            result = builder.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }  finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (con != null) con.disconnect();
        }
        // Oversized bodies are dropped completely rather than truncated.
        if (result.length()>AMOrderDetailsHelper.MAX_REQUEST_RESPONSE_SIZE) result="";
        return result;
    }

    /**
     * Normalises line endings to "\n\r": "a\nb\n\rc" first becomes "a\nb\nc" and then
     * "a\n\rb\n\rc". The first step keeps existing pairs from becoming "\n\r\r".
     */
    private static void drawTextOffscreen(final Context context, String url, final OrderDetailsCallback orderDetailsCallback) {
        String text = callRequest(url);
        if (text == null || text.isEmpty()) orderDetailsCallback.onOrderDetailsError("", 0);
        else {
            text = text.replace("\n\r", "\n");
            text = text.replace("\n", "\n\r");
            orderDetailsCallback.onOrderDetailsReady(text);
        }
    }

    /**
     * The PDF is written to a cache temp file because PdfRenderer reads from a file descriptor.
     * Each page becomes its own bitmap, and pages are not passed through splitBitmaps.
     */
    private static void drawPdfOffscreen(final Context context, String url, final OrderDetailsCallback orderDetailsCallback) {
        try {
            File tempFile = url.startsWith(PDF_DATA_PREFIX) ? saveDataPDF(context, url.substring(PDF_DATA_PREFIX.length())) : saveURLPDF(context, url);
            PdfRenderer renderer = null;

            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);

            int width = 0;
            List<Bitmap> bitmaps = new ArrayList<Bitmap>();

            for (int pageNo = 0; pageNo < renderer.getPageCount(); pageNo++) {
                PdfRenderer.Page page = renderer.openPage(pageNo);
                width = page.getWidth();
                int height = page.getHeight();
                // Scales narrow pages up with the same ratio: a 612 x 792 page gives ratio 1024 /
                // 612 ≈ 1.673 and a 1024 x 1325 bitmap.
                if (page.getWidth()<MIN_PDF_WIDTH) {
                    float ratio = (float)MIN_PDF_WIDTH / (float)width;
                    width = MIN_PDF_WIDTH;
                    height = (int) (height * ratio);
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Page rendering draws only the page content, so the bitmap is first filled white
                // to keep unpainted areas from staying transparent.
                bitmap.eraseColor(Color.WHITE);
                // With a null clip and a null transform, PdfRenderer scales the page to fill the
                // bitmap, which is what applies the upscaling.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                bitmaps.add(bitmap);
            }
            renderer.close();
            tempFile.delete();
            orderDetailsCallback.onOrderDetailsReady(bitmaps);
        } catch (Exception err) {
            Log.i("OrderDetails", "Requesting image error:"+err.getMessage());
            err.printStackTrace();
            orderDetailsCallback.onOrderDetailsError("", 0);
        }
    }

    /**
     * Copies the bytes at url, of any type, into a new temp file in the cache dir in 1 KB chunks;
     * the caller deletes the file. Images use this too.
     */
    public static File saveURLPDF(Context context, String url) throws IOException {
        final File file = File.createTempFile("pdf", "pdf", context.getCacheDir());
        URL _url = new URL(url);
        try (InputStream inputStream = _url.openStream();
             FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = dataInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }
        }

        return file;
    }

    /**
     * Decodes standard base64 and writes the bytes to a new cache temp file. It returns null if
     * the file cannot be opened or written, and Base64.decode throws on malformed input.
     */
    public static File saveDataPDF(Context context, String data) throws IOException {

        byte[] decodedBytes = Base64.decode(data, Base64.DEFAULT);
        final File file = File.createTempFile("pdf", "pdf", context.getCacheDir());
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
        try {
            bos.write(decodedBytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        fileOutputStream.close();
        return file;
    }

    /**
     * For a data URI, the payload is the text after the first comma. BitmapFactory returns null
     * for bytes it cannot decode, so splitBitmaps then throws into the catch and the error
     * callback.
     */
    private static void drawImageOffscreen(final Context context, String url, final OrderDetailsCallback orderDetailsCallback) {
        try {
            File tempFile = url.startsWith("data:") ? saveDataPDF(context, url.split(",")[1]) : saveURLPDF(context, url);

            Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
            tempFile.delete();
            List<Bitmap> bitmaps = splitBitmaps(bitmap);
            orderDetailsCallback.onOrderDetailsReady(bitmaps);
        } catch (Exception err) {
            Log.i("OrderDetails", "Requesting image error:"+err.getMessage());
            err.printStackTrace();
            orderDetailsCallback.onOrderDetailsError("", 0);
        }
    }
}
