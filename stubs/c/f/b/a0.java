// Stand-in for the obfuscated name c.f.b.a0: Ion's Response, with Headers for its HeadersResponse.
package c.f.b;

public class a0<T> {
    private final Headers headers;
    private final T result;

    a0(int code, T result) {
        this.headers = new Headers(code);
        this.result = result;
    }

    public Headers b() {
        return headers;
    }

    public T c() {
        return result;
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
