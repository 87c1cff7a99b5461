// Stand-in for the response model of the OkGo-like HTTP client the app was built with (not served).
package app.http.model;

/**
 * What a callback receives: the converted body on success, the exception on error.
 */
public class Response<T> {

    private T body;
    private Throwable exception;

    public T body() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return exception != null ? "Response{exception=" + exception + "}" : "Response{body=" + body + "}";
    }
}
