// Stand-in for the obfuscated name c.c.a.c.a.j.b: Play Core's OnSuccessListener.
package c.c.a.c.a.j;

public interface b<T> {
    void onSuccess(T result);
}
