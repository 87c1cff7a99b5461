// Stand-in for the logging interceptor of the OkGo-like HTTP client the app was built with (not served).
package app.http.interceptor;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request line and the answer's code through java.util.logging, at the log level set,
 * unless the print level is NONE (the app's setting), which passes requests through silently.
 */
public class LoggingInterceptor implements Interceptor {

    /**
     * Only NONE exists in this stub, so unless null is set, intercept passes every request
     * straight through; the real interceptor also has BASIC, HEADERS and BODY levels, which do
     * log.
     */
    public enum PrintLevel {
        NONE
    }

    private final Logger logger;
    private PrintLevel printLevel = PrintLevel.NONE;
    private Level logLevel = Level.INFO;

    public LoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(PrintLevel printLevel) {
        this.printLevel = printLevel;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (printLevel == PrintLevel.NONE) {
            return chain.proceed(request);
        }
        logger.log(logLevel, "--> " + request.method() + " " + request.url());
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        logger.log(logLevel, "<-- " + response.code() + " " + request.url()
                + " (" + (System.nanoTime() - start) / 1000000 + "ms)");
        return response;
    }
}
