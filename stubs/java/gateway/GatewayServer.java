/*
 * Stand-in for the catalog gateway (sign-in and catalogs) that logic.Api calls, and for the
 * metadata server and the storage nodes that Communication_2, CalmeBex.IDA and Stats call. It is a
 * plain stand-in: it answers from a JSON data file holding "users", "catalogs" and "files" arrays
 * and writes the catalogs it creates and the stats it is sent back into that file. A file the
 * metadata server knows has "disperse", "storedsize", "encrypted" and "chunks_info" (id, name,
 * size, node) too. The nodes keep the chunks they are sent in the folder "nodes" beside the data
 * file, as nodes/<node>/<id>; the sealed ABE key of user T is nodes/keys/T.
 * Start: java -cp target/Client.jar gateway.GatewayServer <port> <data.json>
 */
package gateway;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayServer {
    final Path dataFile;
    final JSONObject data;
    final Path nodes;

    GatewayServer(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        this.data = new JSONObject(Files.readString(dataFile));
        this.nodes = dataFile.resolveSibling("nodes");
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
        server.createContext("/file.php", gw::file);
        server.createContext("/sync.php", gw::sync);
        server.createContext("/stats.php", gw::stats);
        server.createContext("/stats_d.php", gw::stats);
        server.createContext("/nodes/", gw::nodes);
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

    // GET /file.php?tokenuser=&keyfile=: the metadata server's record of the file, with "chunks"
    // (their count, as text) and, when it is encrypted, "abekey" (the URL of the user's sealed key).
    void file(HttpExchange ex) throws IOException {
        JSONObject q = query(ex);
        JSONObject file = stored(ex, q);
        if (file != null) {
            JSONObject record = new JSONObject(file.toString()).put("chunks", String.valueOf(file.getJSONArray("chunks_info").length()));
            if (file.optBoolean("encrypted")) {
                record.put("abekey", "http://" + ex.getRequestHeaders().getFirst("Host") + "/nodes/keys/" + q.getString("tokenuser"));
            }
            metadataReply(ex, 200, record);
        }
    }

    // GET /sync.php?keyfile=: the URLs of the file's chunks that the nodes hold, in the record's order.
    void sync(HttpExchange ex) throws IOException {
        JSONObject file = stored(ex, query(ex));
        if (file != null) {
            JSONArray urls = new JSONArray();
            for (Object o : file.getJSONArray("chunks_info")) {
                String chunk = ((JSONObject) o).getString("node") + "/" + ((JSONObject) o).getString("id");
                if (Files.exists(nodes.resolve(chunk))) {
                    urls.put("http://" + ex.getRequestHeaders().getFirst("Host") + "/nodes/" + chunk);
                }
            }
            metadataReply(ex, 200, urls);
        }
    }

    // GET /stats.php (after an upload) or /stats_d.php (after a download): keeps the query's figures.
    void stats(HttpExchange ex) throws IOException {
        JSONObject q = query(ex).put("route", ex.getRequestURI().getPath());
        data.append("stats", q);
        Files.writeString(dataFile, data.toString(2));
        metadataReply(ex, 200, "stats of " + q.optString("keyfile") + " kept by " + q.getString("route"));
    }

    // POST /nodes/<node>/<id> stores a chunk on a storage node; GET gives it back.
    void nodes(HttpExchange ex) throws IOException {
        Path chunk = nodes.resolve(ex.getRequestURI().getPath().substring("/nodes/".length()));
        if (ex.getRequestMethod().equals("POST")) {
            Files.createDirectories(chunk.getParent());
            Files.copy(ex.getRequestBody(), chunk, StandardCopyOption.REPLACE_EXISTING);
            reply(ex, 201, new JSONObject().put("message", "stored"));
        } else if (!Files.exists(chunk)) {
            reply(ex, 404, new JSONObject().put("message", "no such chunk"));
        } else {
            ex.sendResponseHeaders(200, Files.size(chunk));
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(chunk, out);
            }
        }
    }

    /** The file the metadata server knows by the query's keyfile; answers status 404 and gives null if none. */
    JSONObject stored(HttpExchange ex, JSONObject q) throws IOException {
        JSONObject file = find("files", "keyfile", q.optString("keyfile"));
        if (file == null || !file.has("disperse")) {
            metadataReply(ex, 404, "unknown keyfile " + q.optString("keyfile"));
            return null;
        }
        return file;
    }

    /** The metadata server answers HTTP 200 with the status and the message in the body. */
    static void metadataReply(HttpExchange ex, int status, Object message) throws IOException {
        reply(ex, 200, new JSONObject().put("status", status).put("message", message));
    }

    static JSONObject query(HttpExchange ex) {
        JSONObject q = new JSONObject();
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", UTF_8));
        }
        return q;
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
