// Stand-in for the tracking SDK's back ends, on LocalServer:
// - the upload server: POST /track/upload takes a {head, body} JSON (gzip undone by LocalServer),
//   answers {"code":200} (LocalServer keeps each request: received("/track/upload")); anything
//   else is answered {"code":400};
// - its health check: GET /track/health answers {"code":200,"level":0} (HEALTH), or the level
//   held in <root>/track/health.json;
// - the cloud-config server: POST /v2/checkUpdate {"productId", "configs"} answers the configs it
//   holds as files <root>/cloudconfig/<productId>/*.json, each {"id", "version", "data"}.
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class TrackBackEnd {
    static void install(LocalServer server, File root) {
        server.handle("/track/upload", request -> {
            try {
                JSONObject data = new JSONObject(request.text());
                data.getJSONObject("head");
                data.getJSONArray("body");
                return LocalServer.Answer.json("{\"code\":200,\"msg\":\"success\"}");
            } catch (Exception e) {
                return LocalServer.Answer.json("{\"code\":400,\"msg\":\"" + e.getClass().getSimpleName() + "\"}");
            }
        });
        server.handle("/track/health", request -> {
            File health = new File(root, "track/health.json");
            return LocalServer.Answer.json(health.isFile() ? read(health) : "{\"code\":200,\"level\":0}");
        });
        server.handle("/v2/checkUpdate", request -> {
            JSONObject answer = new JSONObject();
            try {
                String productId = new JSONObject(request.text()).getString("productId");
                File[] files = new File(root, "cloudconfig/" + productId).listFiles((dir, name) -> name.endsWith(".json"));
                JSONArray configs = new JSONArray();
                int productVersion = 0;
                if (files != null) {
                    Arrays.sort(files);
                    for (File file : files) {
                        JSONObject config = new JSONObject(read(file));
                        productVersion = Math.max(productVersion, config.optInt("version"));
                        configs.put(config);
                    }
                }
                answer.put("code", 200).put("productVersion", productVersion).put("configs", configs);
            } catch (Exception e) {
                return new LocalServer.Answer(400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
            return LocalServer.Answer.json(answer.toString());
        });
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
