// Stand-in for the app's API server, not part of this project: on 127.0.0.1, POST /signals keeps
// each signal under its X-Device-Key, one per client_id; no key answers 401.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {
    private final Map<String, Map<String, String>> held = new LinkedHashMap<>();
    private final HttpServer server;

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/signals", this::take);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized Collection<String> signals(String deviceKey) {
        return new ArrayList<>(held.getOrDefault(deviceKey, Map.of()).values());
    }

    public void stop() {
        server.stop(0);
    }

    private void take(HttpExchange ex) throws IOException {
        String key = ex.getRequestHeaders().getFirst("X-Device-Key");
        int status = 200;
        if (!"POST".equals(ex.getRequestMethod()) || !"/signals".equals(ex.getRequestURI().getPath())) status = 404;
        else if (key == null) status = 401;
        else {
            try {
                JSONArray signals = new JSONObject(new String(ex.getRequestBody().readAllBytes(), "UTF-8")).getJSONArray("signals");
                synchronized (this) {
                    Map<String, String> mine = held.computeIfAbsent(key, k -> new LinkedHashMap<>());
                    for (int i = 0; i < signals.length(); i++) {
                        JSONObject s = signals.getJSONObject(i);
                        mine.put(s.optString("client_id"), s.toString());
                    }
                }
            } catch (Exception e) { status = 400; }
        }
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }
}
