// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
package com.epapyrus.plugpdf.core.annotation;

import android.graphics.PointF;

import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

public class AnnotNote extends BaseAnnot {
    private final PointF pos;
    private String title, contents;

    public AnnotNote(int objId, PointF pos, String title, String contents) {
        super(objId, BaseAnnotTool.AnnotToolType.NOTE, null, null, 0);
        this.pos = pos;
        this.title = title;
        this.contents = contents;
    }

    public PointF getPos() {
        return pos;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
