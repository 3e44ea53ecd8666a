// Stand-in for the obfuscated name c.c.e.p.b: com.google.zxing.common.BitMatrix.
package c.c.e.p;

import com.google.zxing.common.BitMatrix;

public final class b {
    private final BitMatrix matrix;

    public b(BitMatrix matrix) {
        this.matrix = matrix;
    }

    public int f() {
        return matrix.getWidth();
    }

    public int d() {
        return matrix.getHeight();
    }

    public boolean b(int x, int y) {
        return matrix.get(x, y);
    }
}
