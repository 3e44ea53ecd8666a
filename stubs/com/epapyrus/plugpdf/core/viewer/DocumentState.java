// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
package com.epapyrus.plugpdf.core.viewer;

public class DocumentState {
    public enum OPEN {
        SUCCESS, FAILED
    }
}
