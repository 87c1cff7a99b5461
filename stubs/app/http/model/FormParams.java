// Stand-in for the form parameters of the OkGo-like HTTP client the app was built with (not served).
package app.http.model;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * Form fields of a POST request, in the order they were added. Values go into the body as given, so
 * callers URL-encode them first (ApiClient does). toString() gives
 * "k1=v1&k2=v2", which callers use as part of a cache key.
 */
public class FormParams {

    private final List<String[]> fields = new ArrayList<>();

    public void add(String name, String value) {
        fields.add(new String[]{name, value});
    }

    /** The fields as an application/x-www-form-urlencoded body, values already encoded. */
    public FormBody toFormBody() {
        FormBody.Builder builder = new FormBody.Builder();
        for (String[] field : fields) {
            builder.addEncoded(field[0], field[1]);
        }
        return builder.build();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String[] field : fields) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(field[0]).append('=').append(field[1]);
        }
        return sb.toString();
    }
}
