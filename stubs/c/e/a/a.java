// Stand-in for the obfuscated name c.e.a.a: the barcode scanner's BarcodeCallback.
package c.e.a;

import java.util.List;

public interface a {
    void a(c_2 result);

    void a(List<c.c.e.k_2> resultPoints);
}
