// Stand-in for the obfuscated name c.c.a.c.a.d.b: Play Core's InstallStateUpdatedListener.
package c.c.a.c.a.d;

public interface b {
    void onStateUpdate(a state);
}
