// Stand-in for the obfuscated name k.z: okhttp3.MultipartBody, with z.a as its Builder.
package k;

import okhttp3.MultipartBody;

public class z extends d0 {
    public static final y h_3 = new y(MultipartBody.FORM);

    z(MultipartBody body) {
        super(body);
    }

    public static class a {
        final MultipartBody.Builder builder = new MultipartBody.Builder();

        public a a(y type) {
            builder.setType(type.type);
            return this;
        }

        public a a(String name, String value) {
            builder.addFormDataPart(name, value);
            return this;
        }

        public a a(String name, String fileName, d0 body) {
            builder.addFormDataPart(name, fileName, body);
            return this;
        }

        public z a() {
            return new z(builder.build());
        }
    }
}
