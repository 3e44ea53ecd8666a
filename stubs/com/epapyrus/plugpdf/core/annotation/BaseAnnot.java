// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
// One annotation on a page: its tool type, its rectangles (text markup), its strokes (ink), its colour.
package com.epapyrus.plugpdf.core.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

import java.util.List;

public class BaseAnnot {
    private final int objId;
    private final BaseAnnotTool.AnnotToolType type;
    private final RectF[] rects;
    private final List<List<PointF>> gestures;
    private final int color;

    public BaseAnnot(int objId, BaseAnnotTool.AnnotToolType type, RectF[] rects, List<List<PointF>> gestures, int color) {
        this.objId = objId;
        this.color = color;
        this.type = type;
        this.rects = rects;
        this.gestures = gestures;
    }

    public int getObjID() {
        return objId;
    }

    public BaseAnnotTool.AnnotToolType getType() {
        return type;
    }

    public RectF[] getRects() {
        return rects;
    }

    public List<List<PointF>> getGestures() {
        return gestures;
    }

    public int getColor() {
        return color;
    }
}
