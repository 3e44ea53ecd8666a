// Stand-in for the Midtrans payment SDK (billing, not rebuilt): UI settings, kept and unused.
package com.midtrans.sdk.corekit.core;

public class UIKitCustomSetting {
    private boolean skipCustomerDetailsPages;

    public void setSkipCustomerDetailsPages(boolean skip) {
        skipCustomerDetailsPages = skip;
    }
}
