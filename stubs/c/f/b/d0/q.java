// Stand-in for the obfuscated name c.f.b.d0.q: Ion's RequestBuilder.
package c.f.b.d0;

import java.util.List;
import java.util.Map;

public interface q {
    q a(Map<String, List<String>> headers);
}
