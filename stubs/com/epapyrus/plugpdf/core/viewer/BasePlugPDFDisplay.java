// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
package com.epapyrus.plugpdf.core.viewer;

public class BasePlugPDFDisplay {
    public enum PageDisplayMode {
        VERTICAL, HORIZONTAL, REALISTIC, THUMBNAIL
    }

    private final ReaderView reader;

    BasePlugPDFDisplay(ReaderView reader) {
        this.reader = reader;
    }

    public PageView getPageView() {
        return getPageView(reader.getPageIdx());
    }

    public PageView getPageView(int pageIdx) {
        return new PageView(reader, pageIdx);
    }
}
