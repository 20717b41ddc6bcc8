package com.oblafen.airmenuprint.payment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the payment method the POS page registers. A method whose info is a payment app's link
 * (a URI with a scheme) is handed to that app; any other method is not available.
 */
public class PaymentBuilder {

    public static PaymentInterface build(String method, Activity activity, String info) {
        Uri link = info == null ? null : Uri.parse(info);
        if (link == null || link.getScheme() == null) {
            return null;
        }
        return new AppLinkPayment(method, activity, link);
    }

    /**
     * Opens the payment app's link with the payment's data and a return link on the app's own
     * scheme, which reopens POSActivity. The result comes back on that return link.
     */
    static class AppLinkPayment implements PaymentInterface {
        private final String method;
        private final Activity activity;
        private final Uri link;
        private String pendingPayUid;
        private PaymentResultCallback pendingCallback;

        AppLinkPayment(String method, Activity activity, Uri link) {
            this.method = method;
            this.activity = activity;
            this.link = link;
        }

        @Override
        public void startPayment(String payUid, String orderId, int amountCents, String currency, String reference, PaymentResultCallback callback) {
            pendingPayUid = payUid;
            pendingCallback = callback;
            Uri returnLink = new Uri.Builder().scheme(activity.getPackageName()).authority("payment").build();
            Uri payment = link.buildUpon()
                    .appendQueryParameter("payUid", payUid)
                    .appendQueryParameter("orderId", orderId)
                    .appendQueryParameter("amount", String.valueOf(amountCents))
                    .appendQueryParameter("currency", currency)
                    .appendQueryParameter("reference", reference)
                    .appendQueryParameter("returnUrl", returnLink.toString())
                    .build();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, payment));
        }

        @Override
        public void handleActivityResume(Uri uri) {
            if (uri == null || pendingPayUid == null || !pendingPayUid.equals(uri.getQueryParameter("payUid"))) {
                return;
            }
            PaymentResultCallback callback = pendingCallback;
            String payUid = pendingPayUid;
            pendingPayUid = null;
            pendingCallback = null;
            callback.onPaymentResult(method, payUid, uri.getQueryParameter("result"));
        }
    }
}
