// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
// It keeps the state the app reads back (page, page count, display mode, tool, annotations,
// search hits) and shows the current page's text instead of rendering it.
package com.epapyrus.plugpdf.core.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotNote;
import com.epapyrus.plugpdf.core.annotation.AnnotToolEventListener;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotSetting;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotToolSelect;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;
import com.epapyrus.plugpdf.core.gesture.BaseGestureProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
    private String lastKeyword;
    private float downX, downY;
    private final ArrayList<PointF> stroke = new ArrayList<>();

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageText = new TextView(context);
        pageText.setPadding(32, 32, 32, 32);
        addView(pageText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * length and password are ignored in this stub: the whole array is parsed and no password is
     * checked, whereas the SDK uses the password to open an encrypted PDF.
     */
    public void openData(byte[] data, int length, String password) {
        // Pages are laid out on a frame of the view, so opening waits for the next one.
        CountDownLatch frame = new CountDownLatch(1);
        main.post(() -> Choreographer.getInstance().postFrameCallback(time -> frame.countDown()));
        try {
            frame.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        document = Document.parse(data);
        pageIdx = 0;
        // The first page shows on the next frame, after the caller has set its listeners.
        main.postDelayed(() -> {
            if (readerListener != null) {
                readerListener.onLoadFinish(getPageCount() > 0 ? DocumentState.OPEN.SUCCESS : DocumentState.OPEN.FAILED);
            }
            goToPage(0);
        }, 16);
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
        // The page events follow once the page is shown, as a renderer's do.
        main.post(() -> {
            if (readerListener != null) {
                readerListener.onGoToPage(index, getPageCount());
            }
            if (pageViewListener != null) {
                pageViewListener.onPageLoadFinish(index);
            }
        });
    }

    public void refreshLayout() {
        boolean night = PropertyManager.isEnableNightMode();
        setBackgroundColor(night ? Color.BLACK : Color.WHITE);
        pageText.setTextColor(night ? Color.WHITE : Color.BLACK);
        pageText.setText(getPageCount() == 0 ? "" : document.pages.get(pageIdx));
    }

    public void setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode) {
        if (mode != displayMode) {
            displayMode = mode;
            if (readerListener != null) {
                readerListener.onChangeDisplayMode(mode, pageIdx);
            }
        }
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
        // A new keyword is searched from the page shown, a repeated one from the page after.
        int from = key.equals(lastKeyword) ? pageIdx + direction : pageIdx;
        lastKeyword = key;
        for (int i = from; i >= 0 && i < getPageCount(); i += direction) {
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

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        boolean edit = gestureType == BaseGestureProcessor.GestureType.EDIT && annotTool != null;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            stroke.clear();
            if (edit && annotToolListener != null) {
                annotToolListener.onTouchBegin((int) x, (int) y, null);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && edit && annotToolListener != null) {
            annotToolListener.onTouchMove((int) x, (int) y, null);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (edit) {
                endTool(x, y);
            } else {
                endView(x, y, event.getEventTime() - event.getDownTime());
            }
        }
        stroke.add(new PointF(x, y));
        return true;
    }

    private void endTool(float x, float y) {
        if (annotToolListener != null) {
            annotToolListener.onTouchEnd((int) x, (int) y, null);
        }
        RectF rect = new RectF(Math.min(downX, x), Math.min(downY, y), Math.max(downX, x), Math.max(downY, y));
        PageView page = getPlugPDFDisplay().getPageView();
        if (annotTool == BaseAnnotTool.AnnotToolType.NOTE) {
            if (annotToolListener != null) {
                annotToolListener.onShowContentsBox(new AnnotNote(-1, new PointF(x, y), "", ""));
            }
            return;
        } else if (annotTool == BaseAnnotTool.AnnotToolType.TEXT_SELECT) {
            if (textSelectListener != null) {
                textSelectListener.onSelectedText(Collections.singletonList(rect), textIn(x, y));
            }
            return;
        } else if (annotTool == BaseAnnotTool.AnnotToolType.INK) {
            ArrayList<ArrayList<PointF>> strokes = new ArrayList<>();
            strokes.add(new ArrayList<>(stroke));
            strokes.get(0).add(new PointF(x, y));
            page.addInkAnnot(AnnotSetting.instance().getLineColor(annotTool), 1, strokes);
        } else {
            page.addTextMarkupAnnot(new RectF[]{rect}, annotTool, AnnotSetting.instance().getLineColor(annotTool));
        }
        if (pageViewListener != null) {
            pageViewListener.onAnnotationEdited(pageIdx, new ArrayList<>(document.annots(pageIdx)), 0);
        }
    }

    /** The page text from the touch down to the touch up, or the whole line when they meet. */
    private String textIn(float x, float y) {
        Layout layout = pageText.getLayout();
        String text = pageText.getText().toString();
        if (layout == null) {
            return text;
        }
        // the layout's own coordinates start inside the text view's padding
        int left = pageText.getTotalPaddingLeft(), top = pageText.getTotalPaddingTop();
        int from = layout.getOffsetForHorizontal(layout.getLineForVertical((int) downY - top), downX - left);
        int to = layout.getOffsetForHorizontal(layout.getLineForVertical((int) y - top), x - left);
        if (from == to) {
            int line = layout.getLineForVertical((int) y - top);
            from = layout.getLineStart(line);
            to = layout.getLineEnd(line);
        }
        return text.substring(Math.min(from, to), Math.max(from, to)).trim();
    }

    private void endView(float x, float y, long duration) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        BaseAnnot hit = annotAt(x, y);
        if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) {
            boolean vertical = displayMode == BasePlugPDFDisplay.PageDisplayMode.VERTICAL || displayMode == BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL;
            if (readerListener != null) {
                readerListener.onScroll(0, (int) duration);
            }
            goToPage(pageIdx + ((vertical ? y < downY : x < downX) ? 1 : -1));
        } else if (hit != null && duration >= ViewConfiguration.getLongPressTimeout()) {
            if (annotEventListener != null) {
                annotEventListener.onLongPressDown(hit);
            }
        } else if (hit instanceof AnnotNote && annotToolListener != null) {
            annotToolListener.onShowContentsBox((AnnotNote) hit);
        }
    }

    private BaseAnnot annotAt(float x, float y) {
        for (BaseAnnot annot : document.annots(pageIdx)) {
            List<RectF> areas = new ArrayList<>();
            if (annot instanceof AnnotNote) {
                PointF at = ((AnnotNote) annot).getPos();
                areas.add(new RectF(at.x - 32, at.y - 32, at.x + 32, at.y + 32));
            } else if (annot.getRects() != null) {
                Collections.addAll(areas, annot.getRects());
            } else {
                for (List<PointF> line : annot.getGestures()) {
                    for (PointF p : line) {
                        areas.add(new RectF(p.x - 16, p.y - 16, p.x + 16, p.y + 16));
                    }
                }
            }
            for (RectF area : areas) {
                if (area.contains(x, y)) {
                    return annot;
                }
            }
        }
        return null;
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
