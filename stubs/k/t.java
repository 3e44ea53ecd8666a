// Stand-in for the obfuscated name k.t: okhttp3.FormBody, with t.a as its Builder.
package k;

import okhttp3.FormBody;

public class t extends d0 {
    t(FormBody body) {
        super(body);
    }

    public static class a {
        final FormBody.Builder builder = new FormBody.Builder();

        public a a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public t a() {
            return new t(builder.build());
        }
    }
}
