// Stand-in for the obfuscated name c.c.a.c.a.j.c_2: Play Core's Task, already complete.
package c.c.a.c.a.j;

public class c_2<T> {
    private final T result;

    public c_2(T result) {
        this.result = result;
    }

    public c_2<T> a(b<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }
}
