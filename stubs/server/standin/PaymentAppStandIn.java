package standin;

import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for a payment app, a billing host (stubs/server): it takes the payment link the app
 * opens and answers on the link's return URL with the payUid and the result "unpaid".
 */
public class PaymentAppStandIn {

    /** The link the payment app opens when it is done with the payment of this intent. */
    public Uri answer(Intent payment) {
        Uri link = payment.getData();
        return Uri.parse(link.getQueryParameter("returnUrl")).buildUpon()
                .appendQueryParameter("payUid", link.getQueryParameter("payUid"))
                .appendQueryParameter("result", "unpaid")
                .build();
    }
}
