// Stand-in for the obfuscated name c.f.b.l_2: Ion, handing on to the real Ion. The URL follows the
// app's server setting.
package c.f.b;

import android.content.Context;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import com.koushikdutta.ion.future.ResponseFuture;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import app.storage.AppDataStore;
import c.f.a.d0.r;
import c.f.b.d0.c_2;
import c.f.b.d0.n_2;
import c.f.b.d0.q;

public class l_2 implements n_2<c_2>, c_2 {
    private final LoadBuilder<Builders.Any.B> ion;
    private Builders.Any.B request;

    l_2(LoadBuilder<Builders.Any.B> ion) {
        this.ion = ion;
    }

    public static n_2<c_2> c(Context context) {
        return new l_2(Ion.with(context));
    }

    @Override
    public c_2 a(String method, String url) {
        request = ion.load(method, AppDataStore.serverUrl(url));
        return this;
    }

    @Override
    public q a(Map<String, List<String>> headers) {
        request.addHeaders(headers);
        return this;
    }

    @Override
    public Download a() {
        return new Download(request.asInputStream());
    }

    public static class Download {
        private final ResponseFuture<InputStream> future;

        Download(ResponseFuture<InputStream> future) {
            this.future = future;
        }

        public Download a() {
            return this;
        }

        public void a(final r<a0<InputStream>> callback) {
            future.withResponse().setCallback((e, response) -> callback.onCompleted(e, response == null ? null : new a0<>(response)));
        }
    }
}
