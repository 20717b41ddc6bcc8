package com.oblafen.airmenuprint.payment;

import android.net.Uri;

/**
 * One payment method registered by the POS page.
 */
public interface PaymentInterface {
    void startPayment(String payUid, String orderId, int amountCents, String currency, String reference, PaymentResultCallback callback);

    /**
     * Called with the link that brought POSActivity back, or null.
     */
    void handleActivityResume(Uri uri);
}
