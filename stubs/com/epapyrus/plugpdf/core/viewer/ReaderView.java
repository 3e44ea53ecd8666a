// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
// It keeps the state the app reads back (page, page count, display mode, tool, annotations,
// search hits) and shows the current page's text instead of rendering it.
package com.epapyrus.plugpdf.core.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotToolEventListener;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotToolSelect;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;
import com.epapyrus.plugpdf.core.gesture.BaseGestureProcessor;

import java.io.IOException;
import java.util.ArrayList;

public class ReaderView extends FrameLayout {
    private final TextView pageText;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Document document = new Document();
    private int pageIdx;
    private BasePlugPDFDisplay.PageDisplayMode displayMode = BasePlugPDFDisplay.PageDisplayMode.VERTICAL;
    private BaseGestureProcessor.GestureType gestureType = BaseGestureProcessor.GestureType.VIEW;
    private BaseAnnotTool.AnnotToolType annotTool;
    private ReaderListener readerListener;
    private PageViewListener pageViewListener;
    private AnnotEventListener annotEventListener;
    private AnnotToolEventListener annotToolListener;
    private AnnotToolSelect.TextSelectListener textSelectListener;
    private AlertDialog.Builder searchFinishAlert;

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageText = new TextView(context);
        pageText.setPadding(32, 32, 32, 32);
        addView(pageText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void openData(byte[] data, int length, String password) {
        document = Document.parse(data);
        pageIdx = 0;
        main.post(this::refreshLayout);
    }

    public Document getDocument() {
        return document;
    }

    public int getPageCount() {
        return document.pages.size();
    }

    public int getPageIdx() {
        return pageIdx;
    }

    public void goToPage(int index) {
        if (index < 0 || index >= getPageCount()) {
            return;
        }
        pageIdx = index;
        refreshLayout();
        if (readerListener != null) {
            readerListener.onGoToPage(pageIdx, getPageCount());
        }
        if (pageViewListener != null) {
            pageViewListener.onPageLoadFinish(pageIdx);
        }
    }

    public void refreshLayout() {
        boolean night = PropertyManager.isEnableNightMode();
        setBackgroundColor(night ? Color.BLACK : Color.WHITE);
        pageText.setTextColor(night ? Color.WHITE : Color.BLACK);
        pageText.setText(getPageCount() == 0 ? "" : document.pages.get(pageIdx));
    }

    public void setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode) {
        displayMode = mode;
    }

    public BasePlugPDFDisplay.PageDisplayMode getPageDisplayMode() {
        return displayMode;
    }

    public BasePlugPDFDisplay getPlugPDFDisplay() {
        return new BasePlugPDFDisplay(this);
    }

    public void changeGestureType(BaseGestureProcessor.GestureType type) {
        gestureType = type;
    }

    public void setAnnotationTool(BaseAnnotTool.AnnotToolType type) {
        annotTool = type;
    }

    public void search(String keyword, int direction) {
        String key = keyword.toLowerCase();
        for (int i = pageIdx + direction; i >= 0 && i < getPageCount(); i += direction) {
            if (document.pages.get(i).toLowerCase().contains(key)) {
                goToPage(i);
                if (readerListener != null) {
                    readerListener.onSearchFinish(true);
                }
                return;
            }
        }
        if (searchFinishAlert != null) {
            searchFinishAlert.create().show();
        }
        if (readerListener != null) {
            readerListener.onSearchFinish(false);
        }
    }

    public void exportAnnotToXFDF(String path) {
        try {
            document.exportXFDF(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void annotationsChanged(int page) {
        if (pageViewListener != null) {
            pageViewListener.onAnnotationList(page, new ArrayList<>(document.annots(page)));
        }
    }

    public void setReaderListener(ReaderListener listener) {
        readerListener = listener;
    }

    public void setPageViewListener(PageViewListener listener) {
        pageViewListener = listener;
    }

    public void setAnnotEventListener(AnnotEventListener listener) {
        annotEventListener = listener;
    }

    public void setAnnotToolListener(AnnotToolEventListener listener) {
        annotToolListener = listener;
    }

    public void setTextSelectListener(AnnotToolSelect.TextSelectListener listener) {
        textSelectListener = listener;
    }

    public void setSearchFinishAlertBuilder(AlertDialog.Builder builder) {
        searchFinishAlert = builder;
    }
}
