/*
 * Part of the stand-in server for the app's web API and OSS store (see README): one request's
 * params, from the query string and a form body alike.
 */
package stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

final class Req {
    final String path;
    final Map<String, String> params = new HashMap<>();
    private final Db db;

    Req(String path, String query, String body, Db db) {
        this.path = path;
        this.db = db;
        parse(query);
        parse(body);
    }

    private void parse(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The param's value, "" when it was not sent. */
    String get(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    /** The user that uid and auth name, or null when the pair does not match. */
    Map<String, String> user() {
        Map<String, String> user = db.find("user", "id", get("uid"));
        return user != null && !get("auth").isEmpty() && get("auth").equals(user.get("auth")) ? user : null;
    }
}
