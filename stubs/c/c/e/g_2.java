// Stand-in for the obfuscated name c.c.e.g_2: com.google.zxing.MultiFormatWriter.
package c.c.e;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import java.util.Map;

public final class g_2 {
    public c.c.e.p.b a(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        return new c.c.e.p.b(new MultiFormatWriter().encode(contents, format, width, height, hints));
    }
}
