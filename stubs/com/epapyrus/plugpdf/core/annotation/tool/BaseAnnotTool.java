// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
package com.epapyrus.plugpdf.core.annotation.tool;

public class BaseAnnotTool {
    public enum AnnotToolType {
        HIGHLIGHT, UNDERLINE, STRIKEOUT, INK, TEXT_SELECT, NOTE
    }
}
