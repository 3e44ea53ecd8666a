// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
// The view of one page: annotations added here go into the document at once.
package com.epapyrus.plugpdf.core.viewer;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

import java.util.ArrayList;

public class PageView {
    private final ReaderView reader;
    private final int pageIdx;

    PageView(ReaderView reader, int pageIdx) {
        this.reader = reader;
        this.pageIdx = pageIdx;
    }

    public void addTextMarkupAnnot(RectF[] rects, BaseAnnotTool.AnnotToolType type, int color) {
        reader.getDocument().insertTextMarkupAnnot(pageIdx, rects, Color.red(color), Color.green(color), Color.blue(color), type.name());
        reader.annotationsChanged(pageIdx);
    }

    public void addNoteAnnot(PointF point, String title, String content) {
        reader.getDocument().insertNoteAnnot(pageIdx, point, title, content);
        reader.annotationsChanged(pageIdx);
    }

    /**
     * lineWidth is passed on but dropped by this stub's Document, unlike the SDK, which keeps the
     * width of an ink stroke.
     */
    public void addInkAnnot(int color, int lineWidth, ArrayList<ArrayList<PointF>> strokes) {
        PointF[][] points = new PointF[strokes.size()][];
        for (int i = 0; i < strokes.size(); i++) {
            points[i] = strokes.get(i).toArray(new PointF[0]);
        }
        reader.getDocument().insertInkAnnot(pageIdx, points, Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color), lineWidth);
        reader.annotationsChanged(pageIdx);
    }

    public void removeAnnotFromPDF(int objId) {
        reader.getDocument().remove(objId);
        reader.annotationsChanged(pageIdx);
    }
}
