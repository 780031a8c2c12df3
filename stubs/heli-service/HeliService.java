// Stand-in for the Heli service, which can't be had here: a small HTTPS server on this machine that
// answers the HealthDiaries calls of HeliClient (createWithNestedObjects, editWithNestedObjects,
// fetchWithNestedObjects) from the requests it receives, keeping the diaries in memory. A request
// without an access_token is refused. Started by the build (see README): it runs from source,
// java -cp <android-all jar, for org.json> HeliService.java <keystore.p12> <password> <port>.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeliService {
    private static final String PATH = "/lb/api/HealthDiaries/";
    private final Map<Integer, JSONObject> diaries = new TreeMap<Integer, JSONObject>();
    private int nextDiaryId = 1;
    private int nextTaskId = 1;

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[2])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HeliService service = new HeliService();
        server.createContext(PATH, service::handle);
        server.start();
        System.out.println("Heli service stand-in on port " + args[2]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String method = exchange.getRequestURI().getPath().substring(PATH.length());
        int status = 200;
        String answer;
        try {
            if (query == null || !("&" + query).matches(".*&access_token=[^&]+.*")) {
                status = 401;
                answer = "{\"error\":\"access_token required\"}";
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = "{\"error\":\"POST only\"}";
            } else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if ("createWithNestedObjects".equals(method)) {
                    answer = store(body.getJSONArray("event"), true).toString();
                } else if ("editWithNestedObjects".equals(method)) {
                    answer = store(body.getJSONArray("event"), false).toString();
                } else if ("fetchWithNestedObjects".equals(method)) {
                    answer = modifiedAfter(body.getJSONObject("filter").getJSONObject("where")
                            .getJSONObject("modified").getString("gt")).toString();
                } else {
                    status = 404;
                    answer = "{\"error\":\"unknown method\"}";
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Creates each diary with new server ids, or overwrites the stored diary with its id, and
     * answers the stored diaries. Tasks without a server id get one.
     */
    private JSONArray store(JSONArray event, boolean create) throws JSONException {
        JSONArray stored = new JSONArray();
        for (int i = 0; i < event.length(); i++) {
            JSONObject diary = new JSONObject(event.getJSONObject(i).toString());
            if (create) {
                diary.put("id", nextDiaryId++);
            } else if (!diary.has("id") || !diaries.containsKey(diary.getInt("id"))) {
                continue;
            }
            JSONArray tasks = diary.getJSONArray("DiaryTasks");
            for (int j = 0; j < tasks.length(); j++) {
                JSONObject task = tasks.getJSONObject(j);
                if (create || !task.has("id")) {
                    task.put("id", nextTaskId++);
                }
                task.put("health_diary_id", diary.getInt("id"));
            }
            diaries.put(diary.getInt("id"), diary);
            stored.put(diary);
        }
        return stored;
    }

    private JSONArray modifiedAfter(String time) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject diary : diaries.values()) {
            if (diary.getString("modified").compareTo(time) > 0) {
                found.put(diary);
            }
        }
        return found;
    }
}
