// Stand-in for the obfuscated name k.d0: okhttp3.RequestBody. Wraps a real OkHttp body.
package k;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class d0 extends RequestBody {
    final RequestBody body;

    d0(RequestBody body) {
        this.body = body;
    }

    public static d0 a(File file, y type) {
        return new d0(RequestBody.create(file, type.type));
    }

    public static d0 a(String content, y type) {
        return new d0(RequestBody.create(content, type.type));
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        body.writeTo(sink);
    }
}
