// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
package com.epapyrus.plugpdf.core.annotation.tool;

import android.graphics.RectF;

import java.util.List;

public class AnnotToolSelect {
    public interface TextSelectListener {
        boolean onSelectedText(List<RectF> rects, String text);
    }
}
