// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
// The licence check always refuses: no key is valid here.
package com.epapyrus.plugpdf.core;

import android.content.Context;

public final class PlugPDF {
    public static void init(Context context, String licenseKey) throws PlugPDFException.InvalidLicense {
        throw new PlugPDFException.InvalidLicense("PlugPDF licence refused: " + licenseKey);
    }
}
