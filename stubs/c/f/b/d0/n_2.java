// Stand-in for the obfuscated name c.f.b.d0.n_2: Ion's LoadBuilder (l_2 hands on to the real one).
package c.f.b.d0;

public interface n_2<B> {
    B a(String method, String url);
}
