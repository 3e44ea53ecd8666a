// Stand-in for the obfuscated name c.c.a.c.a.d.a: Play Core's InstallState.
package c.c.a.c.a.d;

public class a {
    private final int status;

    public a(int status) {
        this.status = status;
    }

    public int c() {
        return status;
    }
}
