// Stand-in for the obfuscated name c.f.a.d0.r: AndroidAsync's FutureCallback.
package c.f.a.d0;

public interface r<T> {
    void onCompleted(Exception e, T result);
}
