// Stand-in for the obfuscated name k.y: okhttp3.MediaType.
package k;

import okhttp3.MediaType;

public final class y {
    final MediaType type;

    y(MediaType type) {
        this.type = type;
    }

    public static y a(String type) {
        return new y(MediaType.get(type));
    }
}
