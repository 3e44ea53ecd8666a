// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
// Line width and colour per annotation tool.
package com.epapyrus.plugpdf.core.annotation.tool;

import java.util.EnumMap;
import java.util.Map;

public class AnnotSetting {
    private static final AnnotSetting INSTANCE = new AnnotSetting();
    private final Map<BaseAnnotTool.AnnotToolType, Integer> widths = new EnumMap<>(BaseAnnotTool.AnnotToolType.class);
    private final Map<BaseAnnotTool.AnnotToolType, Integer> colors = new EnumMap<>(BaseAnnotTool.AnnotToolType.class);

    public static AnnotSetting instance() {
        return INSTANCE;
    }

    public void setLineWidth(int width, BaseAnnotTool.AnnotToolType type) {
        widths.put(type, width);
    }

    public void setLineColor(int color, BaseAnnotTool.AnnotToolType type) {
        colors.put(type, color);
    }

    public int getLineColor(BaseAnnotTool.AnnotToolType type) {
        Integer color = colors.get(type);
        return color == null ? 0xFF000000 : color;
    }
}
