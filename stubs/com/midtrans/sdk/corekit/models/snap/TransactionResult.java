// Stand-in for the Midtrans payment SDK (billing, not rebuilt): the result of a payment flow.
package com.midtrans.sdk.corekit.models.snap;

public class TransactionResult {
    private final String response;
    private final String status;

    public TransactionResult(String response, String status) {
        this.response = response;
        this.status = status;
    }

    public String getResponse() {
        return response;
    }

    public String getStatus() {
        return status;
    }
}
