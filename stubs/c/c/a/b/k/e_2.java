// Stand-in for the obfuscated name c.c.a.b.k.e_2: Play services' OnSuccessListener.
package c.c.a.b.k;

public interface e_2<T> {
    void onSuccess(T result);
}
