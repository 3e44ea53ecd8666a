// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
package com.epapyrus.plugpdf.core.annotation;

public interface AnnotEventListener {
    boolean onTapUp(BaseAnnot annot);

    boolean onLongPressDown(BaseAnnot annot);

    boolean onDoEditMenu(BaseAnnot annot, int x, int y);
}
