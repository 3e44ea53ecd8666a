// Stand-in for the PlugPDF SDK (a PDF renderer, not served and not rebuilt).
// The open document: its page texts, read from the PDF's plain text streams, and the annotations
// on each page, which go to and come from XFDF files.
package com.epapyrus.plugpdf.core.viewer;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.epapyrus.plugpdf.core.annotation.AnnotNote;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b[^>]*?/Contents\\s+(\\d+)\\s+0\\s+R");
    private static final Pattern TEXT = Pattern.compile("\\((.*?)(?<!\\\\)\\)\\s*Tj");
    private static final Pattern MARKUP = Pattern.compile("<(highlight|underline|strikeout) page=\"(\\d+)\" color=\"#(\\w+)\" coords=\"([^\"]*)\"/>");
    private static final Pattern NOTE = Pattern.compile("<text page=\"(\\d+)\" x=\"([^\"]*)\" y=\"([^\"]*)\" title=\"([^\"]*)\">([^<]*)</text>");
    private static final Pattern INK = Pattern.compile("<ink page=\"(\\d+)\" color=\"#(\\w+)\">(.*?)</ink>");
    private static final Pattern GESTURE = Pattern.compile("<gesture>([^<]*)</gesture>");

    final List<String> pages = new ArrayList<>();
    private final Map<Integer, List<BaseAnnot>> annots = new HashMap<>();
    private int nextId = 1;

    static Document parse(byte[] data) {
        String pdf = new String(data, StandardCharsets.ISO_8859_1);
        Document document = new Document();
        Matcher page = PAGE.matcher(pdf);
        while (page.find()) {
            int start = pdf.indexOf(page.group(1) + " 0 obj");
            int end = start < 0 ? -1 : pdf.indexOf("endstream", start);
            StringBuilder text = new StringBuilder();
            if (end > start) {
                Matcher line = TEXT.matcher(pdf.substring(start, end));
                while (line.find()) {
                    text.append(line.group(1).replace("\\(", "(").replace("\\)", ")")).append('\n');
                }
            }
            document.pages.add(text.toString().trim());
        }
        return document;
    }

    List<BaseAnnot> annots(int pageIdx) {
        List<BaseAnnot> list = annots.get(pageIdx);
        if (list == null) {
            list = new ArrayList<>();
            annots.put(pageIdx, list);
        }
        return list;
    }

    public int getAnnotCount(int pageIdx) {
        return annots(pageIdx).size();
    }

    public void insertTextMarkupAnnot(int pageIdx, RectF[] rects, int r, int g, int b, String type) {
        annots(pageIdx).add(new BaseAnnot(nextId++, BaseAnnotTool.AnnotToolType.valueOf(type.toUpperCase()), rects, null, Color.rgb(r, g, b)));
    }

    public void insertNoteAnnot(int pageIdx, PointF point, String title, String content) {
        annots(pageIdx).add(new AnnotNote(nextId++, point, title, content));
    }

    /**
     * The width argument is not kept in this stub, so ink annotations store only colour and
     * strokes, where the SDK draws a stroke at the given width.
     */
    public void insertInkAnnot(int pageIdx, PointF[][] strokes, int r, int g, int b, int a, float width) {
        List<List<PointF>> gestures = new ArrayList<>();
        for (PointF[] stroke : strokes) {
            gestures.add(Arrays.asList(stroke));
        }
        annots(pageIdx).add(new BaseAnnot(nextId++, BaseAnnotTool.AnnotToolType.INK, null, gestures, Color.argb(a, r, g, b)));
    }

    void remove(int objId) {
        for (List<BaseAnnot> list : annots.values()) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getObjID() == objId) {
                    list.remove(i);
                }
            }
        }
    }

    /**
     * Only the element layouts that exportXFDF writes are recognised, by regular expression, and a
     * file that cannot be read is skipped silently; standard XFDF written elsewhere may import
     * nothing here.
     */
    public void importAnnotFromXFDF(String path) {
        String xfdf;
        try {
            xfdf = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        Matcher m = MARKUP.matcher(xfdf);
        while (m.find()) {
            String[] parts = m.group(4).split(";");
            RectF[] rects = new RectF[parts.length];
            for (int i = 0; i < parts.length; i++) {
                String[] v = parts[i].split(",");
                rects[i] = new RectF(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]));
            }
            int color = (int) Long.parseLong(m.group(3), 16);
            insertTextMarkupAnnot(Integer.parseInt(m.group(2)), rects, Color.red(color), Color.green(color), Color.blue(color), m.group(1));
        }
        m = NOTE.matcher(xfdf);
        while (m.find()) {
            insertNoteAnnot(Integer.parseInt(m.group(1)), new PointF(Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3))), unescape(m.group(4)), unescape(m.group(5)));
        }
        m = INK.matcher(xfdf);
        while (m.find()) {
            List<PointF[]> strokes = new ArrayList<>();
            Matcher gesture = GESTURE.matcher(m.group(3));
            while (gesture.find()) {
                String[] points = gesture.group(1).split(";");
                PointF[] stroke = new PointF[points.length];
                for (int i = 0; i < points.length; i++) {
                    String[] v = points[i].split(",");
                    stroke[i] = new PointF(Float.parseFloat(v[0]), Float.parseFloat(v[1]));
                }
                strokes.add(stroke);
            }
            int color = (int) Long.parseLong(m.group(2), 16);
            insertInkAnnot(Integer.parseInt(m.group(1)), strokes.toArray(new PointF[0][]), Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color), 1f);
        }
    }

    void exportXFDF(String path) throws IOException {
        StringBuilder xfdf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><annots>\n");
        for (Map.Entry<Integer, List<BaseAnnot>> page : annots.entrySet()) {
            for (BaseAnnot annot : page.getValue()) {
                if (annot instanceof AnnotNote) {
                    AnnotNote note = (AnnotNote) annot;
                    xfdf.append("<text page=\"").append(page.getKey()).append("\" x=\"").append(note.getPos().x).append("\" y=\"").append(note.getPos().y)
                            .append("\" title=\"").append(escape(note.getTitle())).append("\">").append(escape(note.getContents())).append("</text>\n");
                } else if (annot.getType() == BaseAnnotTool.AnnotToolType.INK) {
                    xfdf.append("<ink page=\"").append(page.getKey()).append("\" color=\"#").append(Integer.toHexString(annot.getColor())).append("\">");
                    for (List<PointF> stroke : annot.getGestures()) {
                        xfdf.append("<gesture>");
                        for (PointF p : stroke) {
                            xfdf.append(p.x).append(',').append(p.y).append(';');
                        }
                        xfdf.append("</gesture>");
                    }
                    xfdf.append("</ink>\n");
                } else {
                    xfdf.append('<').append(annot.getType().name().toLowerCase()).append(" page=\"").append(page.getKey())
                            .append("\" color=\"#").append(Integer.toHexString(annot.getColor())).append("\" coords=\"");
                    for (RectF r : annot.getRects()) {
                        xfdf.append(r.left).append(',').append(r.top).append(',').append(r.right).append(',').append(r.bottom).append(';');
                    }
                    xfdf.append("\"/>\n");
                }
            }
        }
        xfdf.append("</annots></xfdf>\n");
        Files.write(new File(path).toPath(), xfdf.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&");
    }
}
