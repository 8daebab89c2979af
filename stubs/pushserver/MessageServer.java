// Replacement for the message server at www.push-server.example/message/core/mobile_client/, which
// cannot be reached here: keeps the bindings and the error log that the app sends it, in memory.
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageServer {

    /** accid to "userid,channelid". */
    public static final Map<String, String> bindings = new ConcurrentHashMap<>();

    /** The parameters of each errlog.do request. */
    public static final List<Map<String, String>> errorLog = new CopyOnWriteArrayList<>();

    private static HttpServer server;

    public static synchronized void start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/message/core/mobile_client/", MessageServer::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        System.out.println("message server: " + exchange.getRequestURI());
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String accId = params.get("accid");
        String ids = params.get("userid") + "," + params.get("channelid");
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        if (path.endsWith("/bind.do")) {
            if (isEmpty(accId) || isEmpty(params.get("userid")) || isEmpty(params.get("channelid"))) {
                status = 400;
            } else {
                bindings.put(accId, ids);
            }
        } else if (path.endsWith("/unbind.do")) {
            bindings.remove(accId, ids);
        } else if (path.endsWith("/errlog.do")) {
            errorLog.add(params);
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
