/*
 * Resends a failed checkout by passing the held callback's original request body and URL back to
 * the activity's submitCheckout.
 */
package id.weldelin.istkalbis;

import android.view.View;

public class RetryClickListener implements View.OnClickListener {
    public final CheckoutCallback checkoutCallback;

    public RetryClickListener(CheckoutCallback checkoutCallback) {
        this.checkoutCallback = checkoutCallback;
    }

    @Override
    public void onClick(View v) {
        checkoutCallback.context.submitCheckout(checkoutCallback.postRequest, checkoutCallback.checkoutUrl);
    }
}
