/*
 * Handles the server reply to a checkout request sent by PaymentMethods.submitCheckout. It keeps
 * the activity, the request body and the URL so that a failed checkout can be sent again
 * unchanged. A 200 reply stores the order id and, for the MIDTRANS provider, opens the Midtrans
 * payment UI with the returned token. Any other code shows the error layout, with its retry button
 * wired to RetryClickListener.
 */
package id.weldelin.istkalbis;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.storage.AppDataStore;

import com.midtrans.sdk.corekit.core.MidtransSDK;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutCallback implements AppDataStore.ResponseCallback {
    public final PaymentMethods context;
    public final RequestBody postRequest;
    public final String checkoutUrl;

    public CheckoutCallback(PaymentMethods context, RequestBody postRequest, String checkoutUrl) {
        this.context = context;
        this.postRequest = postRequest;
        this.checkoutUrl = checkoutUrl;
    }

    @Override
    public void onCompleted(JSONObject response) {
        context.loadingLayout.setVisibility(View.GONE);
        try {
            if (response.getInt("code") == 200) {
                context.orderId = response.getString("id_po");
                String snapToken = response.getString("token");

                // For any other provider no payment UI is started here, but the order id is still
                // stored.
                if (context.selectedProvider.equals("MIDTRANS")) {
                    // An unrecognised payment type gives null, so the toast below is shown instead
                    // of the payment flow.
                    context.selectedPaymentMethod = context.resolvePaymentMethod();
                    if (context.selectedPaymentMethod != null) {
                        MidtransSDK.getInstance().startPaymentUiFlow(context.context, context.selectedPaymentMethod, snapToken);
                    } else {
                        Toast.makeText(context.context, context.getString(R.string.cant_start_payment), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                context.connectionErrorLayout.setVisibility(View.VISIBLE);
                if (context.errorText != null)
                    context.errorText.setText(context.getString(R.string.error_checkout));
                Button btnRetry = context.connectionErrorLayout.findViewById(R.id.btnRetry);
                btnRetry.setOnClickListener(new RetryClickListener(this));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthError(JSONObject response) {
        context.apiClient.sendLogoutBroadcast();
    }
}
