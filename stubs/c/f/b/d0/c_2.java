// Stand-in for the obfuscated name c.f.b.d0.c_2: Ion's Builders.Any.B.
package c.f.b.d0;

public interface c_2 extends q {
    c.f.b.l_2.Download a();
}
