// Stand-in for the Midtrans payment SDK (billing, not rebuilt): the payment methods the app names.
package com.midtrans.sdk.corekit.core;

public enum PaymentMethod {
    BANK_TRANSFER, BANK_TRANSFER_BNI, BANK_TRANSFER_BCA, BANK_TRANSFER_MANDIRI, BANK_TRANSFER_PERMATA, ALFAMART, GO_PAY
}
