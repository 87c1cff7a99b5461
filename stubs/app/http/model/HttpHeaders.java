// Stand-in for the header map of the OkGo-like HTTP client the app was built with (not served).
package app.http.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Header names and values in insertion order; a second put with the same name replaces the value.
 */
public class HttpHeaders {

    private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();

    public void put(String name, String value) {
        headers.put(name, value);
    }

    public void putAll(HttpHeaders other) {
        headers.putAll(other.headers);
    }

    public Map<String, String> toMap() {
        return headers;
    }
}
