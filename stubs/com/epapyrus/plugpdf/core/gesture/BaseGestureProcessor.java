// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
package com.epapyrus.plugpdf.core.gesture;

public class BaseGestureProcessor {
    public enum GestureType {
        VIEW, EDIT
    }
}
