// Stand-in for the obfuscated name c.e.a.c_2: the barcode scanner's BarcodeResult.
package c.e.a;

public class c_2 {
    private final String text;

    public c_2(String text) {
        this.text = text;
    }

    public String e() {
        return text;
    }
}
