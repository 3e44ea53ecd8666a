// Stand-in for the obfuscated name c.c.e.k_2: com.google.zxing.ResultPoint.
package c.c.e;

import com.google.zxing.ResultPoint;

public class k_2 extends ResultPoint {
    public k_2(float x, float y) {
        super(x, y);
    }
}
