/*
 * Hosts a web-based point-of-sale page in a WebView and connects it to a bound background print
 * service and to payment modules. onCreate builds the start URL and session cookies from intent
 * extras, sets up the WebView, loads the page, and starts and binds AMPrintService. The service
 * calls back through the AMPrintServiceInterface methods, and a few of those push results into the
 * page with evaluateJavascript. The page calls Java through the JavaScriptInterface object
 * registered as Android, for printing, taxi meter requests, order notices and payments. Pages
 * opened as new windows appear in a second WebView laid over the main one, and OAuth sign-in is
 * sent out to a Custom Tab; onResume hands the returned code back to the page through cookies.
 */
package com.oblafen.airmenuprint;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.oblafen.airmenuprint.payment.PaymentBuilder;
import com.oblafen.airmenuprint.payment.PaymentInterface;
import com.oblafen.airmenuprint.payment.PaymentResultCallback;
import com.oblafen.airmenuprint.printer.PrinterInterface;
import com.oblafen.airmenuprint.taxi.SmartTDTaxiInterface;
import com.oblafen.airmenuprint.taxi.TaxiInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The activity registers itself for service callbacks when the connection is made and again on
 * each onResume, and drops them in onPause, so callbacks reach it only while it is in the
 * foreground.
 */
public class POSActivity extends AppCompatActivity implements AMPrintService.AMPrintServiceInterface {

    //Instance Variables
    private JavaScriptInterface javascriptInterface;
    /**
     * Set in onServiceConnected and cleared on disconnect; every use is guarded by
     * backgroundServiceBound.
     */
    private AMPrintService backgroundService;
    /**
     * Starts false and changes only in the connection callbacks, so it stays false until
     * bindService completes asynchronously, some time after onCreate returns.
     */
    private boolean backgroundServiceBound=false;
    /**
     * Holds the popup WebView while a page-opened window is shown and is null otherwise; the back
     * key handler uses this to tell whether a popup is open.
     */
    private  WebView paymentWebview;

    private WebView webview;
    /**
     * Offscreen WebView used by both printUrl and printTableContent; each print request replaces
     * it with a new instance.
     */
    private WebView printWebView; // WebView para impressão de HTML

    /**
     * Keyed by the payment method name the page registered. It is a concurrent map because
     * JavaScript bridge calls add to it off the UI thread while onResume iterates it on the UI
     * thread.
     */
    private ConcurrentHashMap<String, PaymentInterface> paymentInterfaces=new ConcurrentHashMap<>();

    /**
     * Stays empty when the launching intent has no enterpriseId extra, and that empty string is
     * then what gets loaded.
     */
    private String url="";

    private ServiceConnection backgroundServiceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AMPrintService, get the service instance from the binder
            AMPrintService.LocalBinder binder = (AMPrintService.LocalBinder) service;
            backgroundService=binder.getService();
            backgroundServiceBound=true;
            // Registers for callbacks as soon as the binding exists, because onResume may already
            // have run before the asynchronous bind finished.
            backgroundService.bindAMPrintServiceInterface(POSActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Detaches the activity before dropping the reference, so the service stops calling
            // into it.
            backgroundService.unbindAMPrintServiceInterface();
            backgroundServiceBound=false;
            backgroundService=null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on for as long as the POS page is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if(getIntent().hasExtra("enterpriseId")){

            String rootUrl = getString(R.string.base_url);

            String enterpriseId=getIntent().getStringExtra("enterpriseId");
            String divisionId=getIntent().getStringExtra("divisionId");
            String resource=getIntent().getStringExtra("resource");

            // Example: resource pos, enterpriseId 12 and divisionId 3 give the base_url string
            // followed by /pos?r=12&divisionId=3. The values are joined as they are, without URL
            // encoding.
            url=rootUrl+"/"+resource+"?r="+enterpriseId+"&divisionId="+divisionId;
        }

        if(getIntent().hasExtra("JSESSIONID")){
            String sessionId=getIntent().getStringExtra("JSESSIONID");

            String rootUrl = getString(R.string.base_url);

            String enterpriseId=getIntent().getStringExtra("enterpriseId");
            String divisionId=getIntent().getStringExtra("divisionId");
            String resource=getIntent().getStringExtra("resource");

            // Built the same way as url above, so the cookies are scoped to the page that is about
            // to load.
            String URL=rootUrl+"/"+resource+"?r="+enterpriseId+"&divisionId="+divisionId;

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // The session id is stored under two cookie names, both with path / so they apply to
            // every page on that host.
            cookieManager.setCookie(URL, "JSESSIONID="+sessionId+"; path=/");
            cookieManager.setCookie(URL, "sid="+sessionId+"; path=/");
            // Flushing writes the cookies out before the WebView sends its first request.
            cookieManager.flush();
        }

        setContentView(R.layout.activity_pos);

        webview= (WebView) findViewById(R.id.webview);

        WebSettings webSettings = webview.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Multiple-window support is needed for window.open in the page to reach onCreateWindow
        // below.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setGeolocationDatabasePath( "/data/data/oblafen/geoloc" );
        webSettings.setUseWideViewPort(true);

        // This switch applies to every WebView in the app process, not only this one.
        WebView.setWebContentsDebuggingEnabled(true);

        // Lets the page start audio or video without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        javascriptInterface = new JavaScriptInterface(this);

        // The page reaches this object as window.Android, and it can call only the methods marked
        // @JavascriptInterface.
        webview.addJavascriptInterface(javascriptInterface, "Android");
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setWebChromeClient(new WebChromeClient() {

            protected FrameLayout mFullscreenContainer;

            @Override
            public Bitmap getDefaultVideoPoster() {
                if (POSActivity.this == null) {
                    return null;
                }
                // Poster image shown for videos before playback starts, taken from the order_logo
                // drawable.
                return BitmapFactory.decodeResource(POSActivity.this.getApplicationContext().getResources(), R.drawable.order_logo);
            }

            private View mCustomView;
            private CustomViewCallback mCustomViewCallback;
            private int mOriginalSystemUiVisibility;


            @Override
            public void onHideCustomView() {
                ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
                this.mCustomView = null;
                // Restores the UI flags saved in onShowCustomView and locks the orientation back
                // to portrait.
                getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // Tells the WebView the fullscreen view is gone. The callback is then cleared so
                // that a later show request starts fresh.
                this.mCustomViewCallback.onCustomViewHidden();
                this.mCustomViewCallback = null;
            }


            @Override
            public void onShowCustomView(View paramView, CustomViewCallback paramCustomViewCallback) {
                // A second show request while a view is already up acts as a toggle and hides the
                // current view instead.
                if (this.mCustomView != null) {
                    onHideCustomView();
                    return;
                }
                this.mCustomView = paramView;
                // Saved before the immersive flags are applied, so onHideCustomView can put them
                // back.
                this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                this.mCustomViewCallback = paramCustomViewCallback;
                ((FrameLayout) getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
                // Fullscreen video may rotate with the sensor; hiding it returns the screen to
                // portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Grants location to every origin. The false means the grant is not remembered, so
                // each later prompt is answered here again.
                callback.invoke(origin, true, false);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage){
                // Returning true marks every console message as handled, so the WebView does not
                // log it.
                return true;
            }

            // Pages opened as new windows are shown in a separate WebView on top of the main one
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

                System.out.println("## On Create Window");

                paymentWebview = new WebView(POSActivity.this);

                // The popup gets its own bridge instance, so calls from its page reach the same
                // activity methods, but it has a separate valueCallback.
                paymentWebview.addJavascriptInterface(new JavaScriptInterface(POSActivity.this), "Android");
                paymentWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                WebSettings webSettings = paymentWebview.getSettings();
                webSettings.setSavePassword(true);
                webSettings.setSaveFormData(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportZoom(false);
                // Unlike in the main WebView, DOM storage and the database are turned off in the
                // popup.
                webSettings.setDomStorageEnabled(false);
                webSettings.setDatabaseEnabled(false);

                paymentWebview.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onGeolocationPermissionsShowPrompt(String origin,
                                                                   GeolocationPermissions.Callback callback) {
                        callback.invoke(origin, true, false);
                    }
                    @Override
                    public void onCloseWindow(WebView window) {
                        // Runs when the popup page calls window.close. Removing the view and
                        // nulling the field ends the popup state that the back key checks.
                        super.onCloseWindow(window);

                        RelativeLayout l = (RelativeLayout) findViewById(R.id.rootOblaFenPanel);

                        l.removeView(paymentWebview);

                        paymentWebview = null;
                    }
                });

                paymentWebview.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        Uri uriParsed = null;

                        try {
                            // A parse failure leaves uriParsed null, so the redirect check below
                            // is skipped and the URL loads normally.
                            uriParsed = Uri.parse(url);
                        } catch (Exception e) {
                            System.out.println("Invalid uri");
                        }

                        try {
                            // Only authorization requests whose redirect_uri ends with OAuth.html
                            // are taken out of the popup; every other URL loads inside it.
                            if (uriParsed != null && uriParsed.getQueryParameter("redirect_uri") != null && uriParsed.getQueryParameter("redirect_uri").endsWith("OAuth.html")) {
                                paymentWebview.stopLoading();

                                // The state value in the URL is swapped for the package name with
                                // underscores turned into hyphens. For example, a package named
                                // a_b gives state=a-b.
                                url = url.replace("state=" + URLEncoder.encode(uriParsed.getQueryParameter("state"), "utf-8"), "state=" + URLEncoder.encode(getPackageName().replace("_","-")));

                                try {
                                    System.out.println("$$$$$$$: CustomTabs 1");
                                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                    System.out.println("$$$$$$$: CustomTabs 2");
                                    CustomTabsIntent customTabsIntent = builder.build();
                                    System.out.println("$$$$$$$: CustomTabs 3");
                                    // Opens the rewritten URL outside the WebView, so the sign-in
                                    // runs in a Custom Tab. A code delivered back in a later
                                    // intent is read in onResume.
                                    customTabsIntent.launchUrl(POSActivity.this, Uri.parse(url));
                                    System.out.println("$$$$$$$: CustomTabs 4");
                                } catch (Exception ce) {
                                    //Just in case Chrome Custom Tabs are not supported we simply use browser
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                    browserIntent.setData(Uri.parse(url));
                                    POSActivity.this.startActivity(browserIntent);
                                }

                                // Returning true stops the popup from loading the URL itself.
                                return true;
                            }
                        } catch (Exception e) {
                            System.out.println("Invalid uri");
                        }
                        // False lets the popup load the URL as usual.
                        return false;
                    }

                    @Override
                    public void onPageFinished(final WebView view, String url) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode,
                                                String description, String failingUrl) {
                        // On a load error the popup shows a blank page instead of the WebView's
                        // error page.
                        view.loadData("", "text/html", "UTF-8");
                    }
                });

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT

                );

                paymentWebview.setLayoutParams(params);

                RelativeLayout l = (RelativeLayout) findViewById(R.id.rootOblaFenPanel);

                // Inserted at child index 1 of the root panel with full-size layout params, so it
                // sits over the first child and fills the panel.
                l.addView(paymentWebview, 1);
                // Passing the new WebView through the transport and sending the message lets the
                // opener's window.open load into it. Returning true confirms that the window was
                // created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(paymentWebview);
                resultMsg.sendToTarget();

                return true;
            }

        });

        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                System.out.println("## On Page Started: " + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println("## On Page Finished: " + url);
                System.out.println("## JS Enabled: "+webview.getSettings().getJavaScriptEnabled());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                System.out.println("## On Page Error: " + failingUrl);
                // The main page is replaced by a blank page on a load error, the same as in the
                // popup.
                view.loadData("", "text/html", "UTF-8");
            }
        });

        CookieSyncManager.createInstance(POSActivity.this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);

        // Upgrades an http address to https before loading; see loadUrl.
        loadUrl(url);

        Intent i=new Intent(POSActivity.this, AMPrintService.class);
        // Started as a foreground service so it keeps running beyond this activity, then bound for
        // direct calls. onServiceConnected completes the link later.
        startForegroundService(i);
        if(!backgroundServiceBound){
            bindService(i, backgroundServiceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a popup open, back does not close it: it only writes a paymentReturn cookie for the
        // main page's URL and consumes the key. Without a popup, the main page steps back in its
        // history, and at the start of its history the activity finishes.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if(paymentWebview!=null){
                CookieSyncManager.createInstance(paymentWebview.getContext());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie(webview.getUrl(), "paymentReturn=" + 123);
                CookieSyncManager.getInstance().sync();
                return true;
            }
            else if (webview != null && webview.canGoBack()) {
                webview.goBack();
                return true;
            }
            else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onResume(){
        super.onResume();

        // Re-registers for the service callbacks that onPause dropped.
        if(backgroundServiceBound){
            backgroundService.bindAMPrintServiceInterface(this);
        }

        // The intent data holds the deep link delivered through onNewIntent, such as a redirect
        // that carries a code parameter. Without one, code stays empty.
        Uri uri = getIntent().getData();
        String code="";
        if(uri!=null && uri.getQueryParameter("code")!=null){
            try {
                // Decoded here and encoded again with URLEncoder before it goes into the cookie.
                code = URLDecoder.decode(uri.getQueryParameter("code"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Skipped until the main page has a URL, because the cookies are scoped to it. The cookies
        // are written on every resume, so when there is no code, oAuthReturn is set to an empty
        // value.
        if(webview.getUrl()!=null) {
            CookieSyncManager.createInstance(webview.getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(webview.getUrl(), "oAuthReturn=" + URLEncoder.encode(code) + "; path=/");
            cookieManager.setCookie(webview.getUrl(), "oAuthState=" + URLEncoder.encode(getPackageName()) + "; path=/");
            CookieSyncManager.getInstance().sync();
        }

        // Every registered payment module gets the same resume URI, which may be null, so each can
        // pick up its own redirect result.
        for(PaymentInterface paymentInterface:paymentInterfaces.values()){
            paymentInterface.handleActivityResume(uri);
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Replacing the stored intent makes onResume, which runs after this, read the new intent's
        // data instead of the launch intent's.
        setIntent(intent);
    }

    public void loadUrl(String url){
        if(url.startsWith("http://")){
            url="https://"+url.substring(7);
        }
        webview.loadUrl(url);
    }

    @Override
    public void onPause(){
        // Stops service callbacks while the activity is out of the foreground; onResume restores
        // them.
        if(backgroundServiceBound){
            backgroundService.unbindAMPrintServiceInterface();
        }
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDestroy(){
        if(backgroundServiceBound) {
            // The service is stopped only when its status is not CONNECTED; otherwise it keeps
            // running after the activity closes.
            if (!backgroundService.getAppStatus().equals(AMPrintService.AppStatus.CONNECTED)) { //If not connected we can stop the background service
                Intent intent = new Intent(this, AMPrintService.class);
                stopService(intent);
            }
        }
        if(backgroundServiceBound){
            // Releases the binding made in onCreate, after the optional stop.
            unbindService(backgroundServiceConnection);
        }
        super.onDestroy();
    }



    @Override
    public void onAppStatusChanged(AMPrintService.AppStatus newStatus, String info){
    }

    @Override
    public void onWait(boolean wait){

    }

    @Override
    public void onPrintFinished(final String orderId){
        // Posted to the UI thread before it reaches the bridge, which then evaluates
        // window.notifyPrintingDone in the page.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                javascriptInterface.notifyPrintFinished(orderId);
            }
        });
    }
    @Override
    public void onOrderReceivedPrompt(List<Bitmap> printImages, String title, List<FlagConfiguration> flagConfigurations, HashSet<String> activeFlags, boolean isPromptWaiting, String info, final HashMap<String,String> inputFields, final AMPrintService.ActivateFlagCommand activateFlagCommand, final AMPrintService.HistoryCommand applyInputFieldsCommand,AMPrintService.HistoryCommand restoreLastOrderCommand,AMPrintService.HistoryCommand openCashdrawerCommand){

    }
    @Override
    public void onOrderReceivedPromptDone(){

    }

    @Override
    public void onPromptWait(boolean wait){

    }

    @Override
    public void onAlert() {

    }

    @Override
    public void onOrderReceivedPromptError(AMPrintService.AlertType alert, AMApiInterface.OrderProcessCommand command) {

    }

    @Override
    public void onReaderValue(final String reader, final String value){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Forwards the reader name and its value to the page's pluSearch function.
                javascriptInterface.pluSearch(reader, value);
            }
        });
    }

    @Override
    public void onTaxiValue(final String requestType, final String data){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Forwards the taxi request type and its data to the page's smartTDHandler
                // function.
                javascriptInterface.smartTDHandler(requestType, data);
            }
        });
    }

    @Override
    public void onReaderDetails(String details,String mAcToken){

    }

    @Override
    public void onHistoryList(List<HistoryLine> historyList, List<FlagConfiguration> activeFlags){

    }

    @Override
    public void onPrintImageGenerated(List<Bitmap> images){

    }

    @Override
    public void onPausedChanged(){

    }

    @Override
    public void onOrderActionError(AMPrintService.AlertType error){

    }

    @Override
    public void isPromptWaiting(AMApiInterface.OrderProcessCommand command,AMApiInterface.OrderProcessCommand warning){

    }

    @Override
    public void onOrderAcceptRequest(){

    }

    @Override
    public void onOrderAcceptCancel(){

    }

    /**
     * Passes an order notice from the page on to the service. It is dropped without notice while
     * the service is not yet bound.
     */
    private void orderPlaced(final String orderId, final String orderNumber){
        if(backgroundServiceBound){
            backgroundService.orderPlaced(orderId,orderNumber);
        }
    }

    public class JavaScriptInterface {
        Context mContext;

        /**
         * Shared by every evaluateJavascript call; the values the page returns are ignored.
         */
        ValueCallback<String> valueCallback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        };

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void requestLastTrip(){
            // Only the first SmartTDTaxiInterface in the service's list is asked. If the service
            // is unbound or has no such interface, the call does nothing.
            if(backgroundServiceBound&&backgroundService!=null){
                for(TaxiInterface taxiInterface:backgroundService.getTaxiInterfaces()){
                    if(taxiInterface instanceof SmartTDTaxiInterface){
                        taxiInterface.requestLastTrip();
                        break;
                    }
                }
            }
        }

        @JavascriptInterface
        public void requestPrint(){
            // Same lookup as requestLastTrip: the print goes to the first SmartTDTaxiInterface
            // only.
            if(backgroundServiceBound&&backgroundService!=null){
                for(TaxiInterface taxiInterface:backgroundService.getTaxiInterfaces()){
                    if(taxiInterface instanceof SmartTDTaxiInterface){
                        taxiInterface.print();
                        break;
                    }
                }
            }
        }

        @JavascriptInterface
        public void activateGetOnChange(){
            // Same lookup as requestLastTrip, calling getOnChange on the first
            // SmartTDTaxiInterface.
            if(backgroundServiceBound&&backgroundService!=null){
                for(TaxiInterface taxiInterface:backgroundService.getTaxiInterfaces()){
                    if(taxiInterface instanceof SmartTDTaxiInterface){
                        taxiInterface.getOnChange();
                        break;
                    }
                }
            }
        }


        @JavascriptInterface
        public void goBack() {
            // Closes the whole activity when the page asks to go back.
            finish();
        }

        public void goToDivisionSelection() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript("(function(){window.goToDivisionSelection();})()", valueCallback);
                }
            });
        }

        @JavascriptInterface
        public void orderPlaced(String orderId, String orderNumber) {
            POSActivity.this.orderPlaced(orderId, orderNumber);
        }

        @JavascriptInterface
        public boolean registerAvailablePaymentMethod(String method, String info) {
            // Registration happens once per method name: a repeat returns true without building a
            // second module.
            if (paymentInterfaces.containsKey(method)) {
                return true;
            }
            // A null from PaymentBuilder is not stored, and the page receives false.
            PaymentInterface paymentInterface = PaymentBuilder.build(method, POSActivity.this, info);
            if (paymentInterface != null) {
                paymentInterfaces.put(method, paymentInterface);
                return true;
            }
            return false;
        }


        @JavascriptInterface
        public void startPayment(String method, final String payUid, final String orderId, int amountCents, String currency, String reference) {
            // An unregistered method gets an empty result at once, so the page hears back either
            // way.
            if (paymentInterfaces.containsKey(method)) {
                paymentInterfaces.get(method).startPayment(payUid, orderId, amountCents, currency, reference, new PaymentResultCallback() {
                    @Override
                    public void onPaymentResult(String method, String payUid, String result) {
                        // The module's payUid becomes the second argument of notifyPaymentResult,
                        // which is the parameter named orderId.
                        paymentResult(method, payUid, result);
                    }
                });
            } else {
                paymentResult(method, payUid, "");
            }
        }

        // Escapes a value for use inside a single-quoted JavaScript string literal
        private String escapeJs(String value) {
            // A null becomes the bare word null, which the surrounding quotes turn into the string
            // 'null' in the page.
            if (value == null) {
                return "null";
            }
            // Backslashes are doubled first, so the escapes added after them are not doubled
            // again. For example, it's becomes it\'s. Line breaks, including U+2028 and U+2029,
            // are escaped so the literal stays on one line.
            return value.replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\u2028", "\\u2028")
                    .replace("\u2029", "\\u2029");
        }

        public void notifyPrintFinished(final String orderId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The escaped order id goes in as the single argument of
                    // window.notifyPrintingDone.
                    webview.evaluateJavascript("(function(){window.notifyPrintingDone('" + escapeJs(orderId) + "');})()", valueCallback);
                }
            });
        }

        public void paymentResult(final String method, final String orderId, final String result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript("(function(){window.notifyPaymentResult('" + escapeJs(method) + "','" + escapeJs(orderId) + "','" + escapeJs(result) + "');})()", valueCallback);
                }
            });
        }

        public void pluSearch(final String method, final String value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript("(function(){window.pluSearch('" + escapeJs(method) + "','" + escapeJs(value) + "');})()", valueCallback);
                }
            });
        }

        public void smartTDHandler(final String requestType, final String data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript("(function(){window.smartTDHandler('" + escapeJs(requestType) + "','" + escapeJs(data) + "');})()", valueCallback);
                }
            });
        }

        // Método acessível via JavaScript para imprimir o conteúdo da tabela
        @JavascriptInterface
        public void printTableContent(String content) {
            // Sends the HTML to the system print dialog, not to the service printers that printUrl
            // uses.
            createWebPrintJobDirect(content);
        }

        @JavascriptInterface
        public void printUrl(final String url){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new offscreen WebView is created for each request, and it takes the size
                    // of the main WebView.
                    printWebView = new WebView(POSActivity.this);
                    printWebView.getSettings().setJavaScriptEnabled(true);
                    // Never attached, so it is laid out at the page's width to render
                    printWebView.layout(0, 0, webview.getWidth(), webview.getHeight());

                    // Carregar a URL no WebView
                    printWebView.loadUrl(url);

                    // Aguardar o carregamento da página e imprimir quando finalizado
                    printWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Captura a página web como uma imagem (Bitmap)
                            int width = printWebView.getWidth();
                            // Height is the content height reported once loading finishes. Width
                            // comes from the earlier layout call, so a main WebView that has not
                            // yet been measured gives zero and ends in the error toast.
                            int height = printWebView.getContentHeight();
                            
                            // Verificar se width e height são maiores que 0 antes de criar o Bitmap
                            if (width > 0 && height > 0) {
                                // The view is laid out again at the full content height, so draw
                                // captures the whole page and not only the first screen.
                                printWebView.layout(0, 0, width, height);
                                // Four bytes per pixel: for example, 800 by 3000 pixels needs
                                // 9,600,000 bytes.
                                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                printWebView.draw(canvas);  // Desenha o conteúdo da WebView no Bitmap

                                // Verificar se o serviço em background está vinculado e pronto para imprimir
                                if (backgroundServiceBound && backgroundService != null) {
                                    // Chamar o método printBitmap para imprimir o Bitmap nas impressoras configuradas
                                    backgroundService.printBitmap(POSActivity.this, bitmap, new PrinterInterface.PrintDoneHandler() {
                                        // Both outcomes only show a short toast; nothing is
                                        // reported back to the page.
                                        @Override
                                        public void onPrintDone() {
                                            Toast.makeText(POSActivity.this, "Tabela impressa com sucesso", Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onPrintError(AMPrintService.AlertType error) {
                                            Toast.makeText(POSActivity.this, "Falha na impressão da tabela", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    Toast.makeText(POSActivity.this, "Nenhuma impressora configurada", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Exibir uma mensagem de erro se as dimensões não forem válidas
                                Toast.makeText(POSActivity.this, "Erro: dimensões inválidas para a impressão", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }

        private void createWebPrintJobDirect(String content) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Inicializa o WebView
                    printWebView = new WebView(POSActivity.this);
                    printWebView.getSettings().setJavaScriptEnabled(true);

                    // The print job is created once the HTML has loaded
                    printWebView.setWebViewClient(new WebViewClient() {
                        // The document adapter is taken from the loaded page, so the job can only
                        // be created after onPageFinished. The status is checked as soon as print
                        // returns, so a toast appears only if the job has already completed or
                        // failed at that moment.
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Serviço de Impressão
                            PrintManager printManager = (PrintManager) POSActivity.this.getSystemService(Context.PRINT_SERVICE);

                            // Cria o trabalho de impressão
                            PrintJob printJob = printManager.print("Relatório de Tabela",
                                    view.createPrintDocumentAdapter("Tabela_Report"),
                                    new PrintAttributes.Builder().build());

                            // Verifica se o trabalho foi concluído ou falhou
                            if (printJob.isCompleted()) {
                                Toast.makeText(POSActivity.this, "Tabela impressa com sucesso", Toast.LENGTH_SHORT).show();
                            } else if (printJob.isFailed()) {
                                Toast.makeText(POSActivity.this, "Falha na impressão da tabela", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Carrega o conteúdo HTML passado no método no WebView
                    printWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                }
            });
        }
    }
}
