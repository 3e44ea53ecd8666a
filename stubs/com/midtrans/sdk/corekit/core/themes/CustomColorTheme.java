// Stand-in for the Midtrans payment SDK (billing, not rebuilt): the colour theme, kept and unused.
package com.midtrans.sdk.corekit.core.themes;

public class CustomColorTheme {
    private final String primary, primaryDark, secondary;

    public CustomColorTheme(String primary, String primaryDark, String secondary) {
        this.primary = primary;
        this.primaryDark = primaryDark;
        this.secondary = secondary;
    }
}
