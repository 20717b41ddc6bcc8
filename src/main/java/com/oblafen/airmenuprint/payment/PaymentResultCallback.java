/*
 * Receives the outcome of one payment, together with the method and payUid that started it.
 */
package com.oblafen.airmenuprint.payment;

public interface PaymentResultCallback {
    void onPaymentResult(String method, String payUid, String result);
}
