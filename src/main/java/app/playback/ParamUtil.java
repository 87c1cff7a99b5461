/*
 * Stateless singleton that turns a parameter map into a canonical query string, so equal maps
 * always give the same text.
 */
package app.playback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns request parameters into the query string that callers encrypt and send as "content":
 * "k1=v1&k2=v2", keys in ascending order, keys and values URL-encoded as UTF-8.
 */
public class ParamUtil {

    private static final ParamUtil instance = new ParamUtil();

    private ParamUtil() {
    }

    public static ParamUtil getInstance() {
        return instance;
    }

    /** An empty map gives "". A null value is sent as an empty one. */
    public String buildQuery(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params == null) {
            return "";
        }
        // Copying into a TreeMap sorts the keys in String order without changing the caller's map.
        // A null key makes TreeMap throw.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // URLEncoder writes a space as '+'. For example, {b="2 3", a="x"} gives "a=x&b=2+3".
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return query.toString();
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }
}
