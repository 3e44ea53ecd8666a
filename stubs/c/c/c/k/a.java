// Stand-in for the obfuscated name c.c.c.k.a: Firebase's InstanceIdResult.
package c.c.c.k;

public interface a {
    String a();
}
