// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
package com.epapyrus.plugpdf.core;

public class PlugPDFException extends Exception {
    public PlugPDFException(String message) {
        super(message);
    }

    public static class InvalidLicense extends PlugPDFException {
        public InvalidLicense(String message) {
            super(message);
        }
    }
}
