/*
 * Stand-in for the ad service (an ad service, which is not rebuilt): answers the app's POST with
 * the JSON of the ad that whoever started it gave, and serves the image that an ad links to.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdService implements HttpHandler {
    /** The ad to answer with; none gives an empty answer. */
    public volatile JSONObject ad;
    /** The form of the last request: appid and scode. */
    public volatile Map<String, String> lastForm;
    /** The image served at /ads/image.png. */
    public byte[] image = new byte[0];

    public static JSONObject ad(String title, int ownerId, String tafsir, int metaDataId, String comment) {
        JSONObject o = new JSONObject();
        try {
            o.put("Title", title).put("OwnerID", String.valueOf(ownerId)).put("Tafsir", tafsir)
                    .put("MetaDataID", metaDataId).put("Comment", comment);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        if (exchange.getRequestURI().getPath().endsWith("/image.png")) {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            answer = image;
        } else {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            lastForm = form;
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            answer = (ad == null ? "" : ad.toString()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
