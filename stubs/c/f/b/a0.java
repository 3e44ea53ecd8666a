// Stand-in for the obfuscated name c.f.b.a0: Ion's Response, handing on to the real one; Headers
// stands for its HeadersResponse.
package c.f.b;

import com.koushikdutta.ion.Response;

public class a0<T> {
    private final Response<T> response;

    a0(Response<T> response) {
        this.response = response;
    }

    public Headers b() {
        return new Headers(response.getHeaders().code());
    }

    public T c() {
        return response.getResult();
    }

    public static class Headers {
        private final int code;

        Headers(int code) {
            this.code = code;
        }

        public int a() {
            return code;
        }
    }
}
