package gateway;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Stand-in for the catalog gateway (sign-in and catalogs) that logic.Api calls; the metadata
 * server's and the storage nodes' routes are to be added to this same server. It is a plain
 * stand-in: it answers from a JSON data file holding "users", "catalogs" and "files" arrays and
 * writes the catalogs it creates back into that file.
 * Start: java -cp target/Client.jar gateway.GatewayServer <port> <data.json>
 */
public class GatewayServer {
    final Path dataFile;
    final JSONObject data;

    GatewayServer(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        this.data = new JSONObject(Files.readString(dataFile));
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("gateway stand-in on 127.0.0.1:" + args[0]);
    }

    /** Serves the data file on 127.0.0.1 at port (0 picks a free one) until stopped. */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        GatewayServer gw = new GatewayServer(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/login", gw::login);
        server.createContext("/catalogs", gw::catalogs);
        server.createContext("/users", gw::users);
        server.start();
        return server;
    }

    // POST /login {username, password}: the user's record without its password, or 401.
    void login(HttpExchange ex) throws IOException {
        JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        JSONObject user = find("users", "username", body.optString("username"));
        if (user == null || !user.getString("password").equals(body.optString("password"))) {
            reply(ex, 401, new JSONObject().put("message", "wrong username or password"));
            return;
        }
        JSONObject record = new JSONObject(user.toString());
        record.remove("password");
        reply(ex, 200, new JSONObject().put("data", record));
    }

    // POST /catalogs creates a catalog of the signed-in user; GET /catalogs/<token>[/files|/subcatalogs].
    void catalogs(HttpExchange ex) throws IOException {
        JSONObject user = signedIn(ex);
        if (user == null) {
            return;
        }
        if (ex.getRequestMethod().equals("POST")) {
            JSONObject cat = new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8))
                    .put("tokencatalog", UUID.randomUUID().toString().replace("-", ""))
                    .put("tokenuser", user.getString("tokenuser"));
            data.getJSONArray("catalogs").put(cat);
            Files.writeString(dataFile, data.toString(2));
            reply(ex, 201, new JSONObject().put("tokencatalog", cat.getString("tokencatalog")));
            return;
        }
        String[] parts = ex.getRequestURI().getPath().split("/");
        JSONObject cat = parts.length > 2 ? find("catalogs", "tokencatalog", parts[2]) : null;
        if (cat == null) {
            reply(ex, 404, new JSONObject().put("message", "no such catalog"));
        } else if (parts.length == 3) {
            reply(ex, 200, new JSONObject().put("data", cat));
        } else if (parts[3].equals("files")) {
            reply(ex, 200, new JSONObject().put("data", all("files", "tokencatalog", parts[2])));
        } else {
            reply(ex, 200, new JSONObject().put("data", all("catalogs", "father", parts[2])));
        }
    }

    // GET /users/<tokenuser>/catalogs: the catalogs that user owns. The type parameter is not used.
    void users(HttpExchange ex) throws IOException {
        if (signedIn(ex) != null) {
            reply(ex, 200, new JSONObject().put("data", all("catalogs", "tokenuser", ex.getRequestURI().getPath().split("/")[2])));
        }
    }

    /** The user whose access_token is the request's Bearer token; answers 401 and gives null if none. */
    JSONObject signedIn(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JSONObject user = auth == null ? null : find("users", "access_token", auth.replace("Bearer ", ""));
        if (user == null) {
            reply(ex, 401, new JSONObject().put("message", "unknown access token"));
        }
        return user;
    }

    JSONArray all(String array, String key, String value) {
        JSONArray found = new JSONArray();
        for (Object o : data.getJSONArray(array)) {
            if (value.equals(((JSONObject) o).optString(key, null))) {
                found.put(o);
            }
        }
        return found;
    }

    JSONObject find(String array, String key, String value) {
        return all(array, key, value).optJSONObject(0);
    }

    static void reply(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
