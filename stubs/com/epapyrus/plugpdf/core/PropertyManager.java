// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
// Viewer-wide settings, kept for the viewer to read.
package com.epapyrus.plugpdf.core;

import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;

public final class PropertyManager {
    static boolean nightMode;
    static boolean textSelectPopUp = true;
    static int wrapTextColor;
    static BasePlugPDFDisplay.PageDisplayMode modeAfterThumbnail = BasePlugPDFDisplay.PageDisplayMode.VERTICAL;

    public static void setEnableNightMode(boolean enable) {
        nightMode = enable;
    }

    public static boolean isEnableNightMode() {
        return nightMode;
    }

    public static void setPageDisplayModeAfterThumbnail(BasePlugPDFDisplay.PageDisplayMode mode) {
        modeAfterThumbnail = mode;
    }

    public static void setUseTextSelectPopUp(boolean use) {
        textSelectPopUp = use;
    }

    public static void setWrapTextColor(int color) {
        wrapTextColor = color;
    }
}
