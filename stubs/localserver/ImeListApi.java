// Stand-in for the IME-list API behind the stock check (ScanQRCodeActivity): POST /api/imeList
// with a JSON body {"depotIds": "D1,D2"} and "Authorization: Bearer TOKEN" answers the stock of those
// depots, [{"ime", "ime2"}, ...], from the data file ime-list.json under the server's root folder:
// {"token": "...", "depots": {"D1": [{"ime": "...", "ime2": "..."}]}}. A wrong token gets 401.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class ImeListApi {
    static void install(LocalServer server, File root) {
        server.handle("/api/imeList", request -> {
            File file = new File(root, "ime-list.json");
            if (!file.isFile()) {
                return new LocalServer.Answer(404, "text/plain", new byte[0]);
            }
            JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (!("Bearer " + data.get("token").getAsString()).equals(request.header("Authorization"))) {
                return new LocalServer.Answer(401, "application/json", "{\"error\":\"unauthorized\"}".getBytes());
            }
            JsonElement depotIds = new JsonParser().parse(request.text()).getAsJsonObject().get("depotIds");
            JsonArray imes = new JsonArray();
            for (String depotId : depotIds == null ? new String[0] : depotIds.getAsString().split(",")) {
                JsonArray stock = data.getAsJsonObject("depots").getAsJsonArray(depotId.trim());
                if (stock != null) {
                    imes.addAll(stock);
                }
            }
            return LocalServer.Answer.json(imes.toString());
        });
    }
}
