// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
package com.epapyrus.plugpdf.core.viewer;

import android.view.MotionEvent;

public interface ReaderListener {
    void onLoadFinish(DocumentState.OPEN state);

    void onLongPress(MotionEvent event);

    void onDoubleTapUp(MotionEvent event);

    void onSingleTapUp(MotionEvent event);

    void onScroll(int type, int duration);

    void onSearchFinish(boolean found);

    void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode, int pageIdx);

    void onChangeZoom(double zoom);

    void onGoToPage(int pageIdx, int pageCount);
}
