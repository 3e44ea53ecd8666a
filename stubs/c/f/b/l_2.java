// Stand-in for the obfuscated name c.f.b.l_2: Ion. Ion's own HTTP stack is replaced by OkHttp,
// through the app's client, so that downloads follow the server setting. Like Ion's asInputStream(),
// the body is read in the background and the callback runs on the main thread.
package c.f.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import app.storage.AppDataStore;
import c.f.a.d0.r;
import c.f.b.d0.c_2;
import c.f.b.d0.n_2;
import c.f.b.d0.q;
import okhttp3.Request;
import okhttp3.Response;

public class l_2 implements n_2<c_2>, c_2 {
    private final Request.Builder request = new Request.Builder();

    public static n_2<c_2> c(Context context) {
        return new l_2();
    }

    @Override
    public c_2 a(String method, String url) {
        request.method(method, null).url(url);
        return this;
    }

    @Override
    public q a(Map<String, List<String>> headers) {
        if (headers != null) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                for (String value : header.getValue()) {
                    request.addHeader(header.getKey(), value);
                }
            }
        }
        return this;
    }

    @Override
    public Download a() {
        return new Download(request.build());
    }

    public static class Download {
        private final Request request;

        Download(Request request) {
            this.request = request;
        }

        public Download a() {
            return this;
        }

        public void a(final r<a0<InputStream>> callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try (Response response = AppDataStore.http().newCall(request).execute()) {
                    byte[] body = response.body().bytes();
                    a0<InputStream> result = new a0<>(response.code(), new ByteArrayInputStream(body));
                    main.post(() -> callback.onCompleted(null, result));
                } catch (IOException e) {
                    main.post(() -> callback.onCompleted(e, null));
                }
            }).start();
        }
    }
}
