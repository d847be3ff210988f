// Stand-in for the analytics receiving server: takes the SDK's form posts
// (data_list: Base64 of the JSON event list, gzip-compressed when gzip=1) and keeps each event as
// the SDK sent it.
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class SensorsReceiver implements LocalServer.Handler {
    public static final String PATH = "/sa";
    private final List<JSONObject> events = new ArrayList<>();

    @Override
    public LocalServer.Answer answer(LocalServer.Received request) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.text().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] data = Base64.getMimeDecoder().decode(form.getOrDefault("data_list", ""));
        if ("1".equals(form.get("gzip"))) {
            data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
        }
        try {
            JSONArray list = new JSONArray(new String(data, StandardCharsets.UTF_8));
            synchronized (events) {
                for (int i = 0; i < list.length(); i++) {
                    events.add(list.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            return new LocalServer.Answer(400, "text/plain", new byte[0]);
        }
        return new LocalServer.Answer(200, "text/plain", new byte[0]);
    }

    /** The events received so far, in order. */
    public List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
