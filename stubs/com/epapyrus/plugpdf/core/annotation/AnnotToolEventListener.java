// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
package com.epapyrus.plugpdf.core.annotation;

import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

public interface AnnotToolEventListener {
    void onTouchBegin(int x, int y, BaseAnnotTool tool);

    void onTouchMove(int x, int y, BaseAnnotTool tool);

    void onTouchEnd(int x, int y, BaseAnnotTool tool);

    boolean onShowContentsBox(AnnotNote note);
}
