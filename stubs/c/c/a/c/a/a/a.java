// Stand-in for the obfuscated name c.c.a.c.a.a.a: Play Core's AppUpdateInfo, for "no update available".
package c.c.a.c.a.a;

public class a {
    public int m() {
        return 1;
    }

    public boolean a(int updateType) {
        return false;
    }

    public int j() {
        return 0;
    }
}
