// Stand-in for the Midtrans payment SDK (billing, not rebuilt). No payment can be made here:
// every payment flow ends unpaid, with its response set and the status "pending".
package com.midtrans.sdk.corekit.core;

import android.content.Context;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;

public class MidtransSDK {
    private static final MidtransSDK INSTANCE = new MidtransSDK();
    TransactionFinishedCallback callback;

    public static MidtransSDK getInstance() {
        return INSTANCE;
    }

    public void setCallback(TransactionFinishedCallback callback) {
        this.callback = callback;
    }

    public void startPaymentUiFlow(Context context, PaymentMethod method, String snapToken) {
        if (callback != null) {
            callback.onTransactionFinished(new TransactionResult(snapToken, "pending"));
        }
    }
}
