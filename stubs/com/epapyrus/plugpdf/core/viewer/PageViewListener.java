// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
package com.epapyrus.plugpdf.core.viewer;

import android.graphics.Bitmap;

import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.acroform.BaseField;

import java.util.List;

public interface PageViewListener {
    void onPageLoadFinish(int pageIdx);

    void cachePageBitmap(int pageIdx, Bitmap bitmap);

    void onAnnotationList(int pageIdx, List<BaseAnnot> annots);

    void onAnnotationEdited(int pageIdx, List<BaseAnnot> annots, int objId);

    void onFieldList(int pageIdx, List<BaseField> fields);
}
