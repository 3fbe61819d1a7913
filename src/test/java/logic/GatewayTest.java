/*
 * Exercises APIServices and Service against a local GatewayServer that serves data.json from a
 * temp folder, with config.db pointing at its port. Each test runs main in a child JVM whose
 * working folder is that temp folder. It keeps only the output lines that begin with = and
 * compares them as a list. The fixture is built once, so every test sees the same user, two
 * catalogs and four files.
 */
package logic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bean.Catalog;
import com.database.Launch;
import com.sun.net.httpserver.HttpServer;
import gateway.GatewayServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * APIServices and Service against the gateway stand-in. config.db is read from the working
 * folder, so the calls run in a subprocess (this class's main) started in a temp folder.
 */
class GatewayTest {
    @TempDir
    static Path dir;
    static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        // Each hashfile is the MD5 hex of a short word, so a local file with exactly that content
        // counts as unchanged. c2 has father c1, which makes it c1's subcatalog, and d.txt belongs
        // to c2, so it never appears in c1's file lists.
        Files.writeString(dir.resolve("data.json"), """
            {"users": [{"tokenuser": "u1", "username": "ana", "password": "pw", "email": "ana@uat.mx", "apikey": "k1",
              "access_token": "t1", "isadmin": false, "isactive": true, "tokenorg": "o1", "acronym": "UAT", "fullname": "Univ"}],
             "catalogs": [
              {"tokencatalog": "c1", "namecatalog": "docs", "dispersemode": "RAID5", "encryption": true, "father": "/", "group": "g", "tokenuser": "u1"},
              {"tokencatalog": "c2", "namecatalog": "docs2", "dispersemode": "SINGLE", "encryption": false, "father": "c1", "group": "g", "tokenuser": "u1"}],
             "files": [{"keyfile": "f1", "namefile": "a.txt", "sizefile": 5, "hashfile": "%s", "tokencatalog": "c1"},
              {"keyfile": "f2", "namefile": "b.txt", "sizefile": 4, "hashfile": "%s", "tokencatalog": "c1"},
              {"keyfile": "f3", "namefile": "c.txt", "sizefile": 5, "hashfile": "%s", "tokencatalog": "c1"},
              {"keyfile": "f4", "namefile": "d.txt", "sizefile": 5, "hashfile": "%s", "tokencatalog": "c2"}]}
            """.formatted(md5("alpha"), md5("beta"), md5("gamma"), md5("delta")));
        // Port 0 lets the system choose a free port, which is read back for config.db.
        server = GatewayServer.start(0, dir.resolve("data.json"));
        // The seventh line of config.db is the gateway's host and port, in the order ConfigTest
        // checks. meta:9 on the sixth line reappears in the catalog commands.
        Files.writeString(dir.resolve("config.db"), "k.keyring\npw\nabe\na\np\nmeta:9\n127.0.0.1:" + server.getAddress().getPort() + "\ndl\n");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void login() throws Exception {
        // A wrong password leaves Service.user null, which prints as the word null.
        assertEquals(List.of("k1 t1 UAT", "null"), run("login"));
    }

    @Test
    void catalogs() throws Exception {
        assertEquals(List.of("docs / RAID5 true g",
                "c1 /home/ana/docs | t1 k1 u1 meta:9 2 1 UAT /home/ana/docs | t1 k1 c1 RAID5 bob 2 /home/ana/docs UAT true",
                "c2 /home/ana/docs2 | t1 k1 u1 meta:9 2 1 UAT /home/ana/docs2 | t1 k1 c2 SINGLE bob 2 /home/ana/docs2 UAT false",
                "f1 a.txt", "f2 b.txt", "f3 c.txt", "docs2 c2 c1", "true new"), run("catalogs"));
    }

    @Test
    void filesToFetchAndSend() throws Exception {
        Files.createDirectory(dir.resolve("empty"));
        Files.createDirectory(dir.resolve("some"));
        Files.writeString(dir.resolve("some/a.txt"), "alpha");
        Files.writeString(dir.resolve("some/b.txt"), "beta changed");
        // The empty folder needs all three c1 files. In some, a.txt matches its hash and is
        // skipped while b.txt differs. getFilesUpload lists a name the gateway lacks and nothing
        // for a.txt, which c1 already holds.
        assertEquals(List.of("[f1, f2, f3]", "[f2, f3]", "[new] []"), run("files", "empty", "some"));
    }

    /** Runs in the subprocess; prints each result on a line starting with "=". */
    public static void main(String[] a) {
        APIServices api = new APIServices();
        Service service = new Service();
        switch (a[0]) {
        case "login" -> {
            service.auth("ana", "pw");
            out(Service.user.getApiKey() + " " + Service.user.getAccesToken() + " " + Service.user.getOrg().getAcronym());
            service.auth("ana", "wrong");
            out(Service.user);
        }
        case "catalogs" -> {
            Catalog info = api.getCatalogInfo("t1", "c1");
            out(info.getName() + " " + info.getFather() + " " + info.getDispersemode() + " " + info.isEncryption() + " " + info.getGroup());
            api.getCatalogs(api.getUser("ana", "pw"), "/home/", 'o').forEach(c ->
                    out(c.getToken() + " " + c.getPath() + " | " + c.getCommandDownload() + " | " + c.getCommandUpload()));
            api.getFiles(info, "t1").forEach(f -> out(f.getId() + " " + f.getPath()));
            api.getSubCatalogs(info, "t1").forEach(c -> out(c.getName() + " " + c.getToken() + " " + c.getFather()));
            Catalog cat = new Catalog();
            cat.setName("new");
            cat.setFather("/");
            cat.setDispersemode("RAID0");
            cat.setGroup("g");
            // createCatalog must fill in the new catalog's token, since that token is read back at
            // once to fetch the catalog's name.
            out(api.createCatalog("t1", cat) + " " + api.getCatalogInfo("t1", cat.getToken()).getName());
        }
        default -> {
            // The TreeSet sorts the ids, so the printed order does not depend on the order of the
            // returned collection.
            out(new TreeSet<>(service.getFilesDownload("t1", "k1", "c1", a[1])));
            out(new TreeSet<>(service.getFilesDownload("t1", "k1", "c1", a[2])));
            out(service.getFilesUpload("t1", "k1", "c1", "new") + " " + service.getFilesUpload("t1", "k1", "c1", "a.txt"));
        }
        }
    }

    static void out(Object o) {
        System.out.println("=" + o);
    }

    static List<String> run(String... args) throws Exception {
        // Output lines without the leading =, such as anything the code logs, are dropped, and the
        // mark is cut from the lines that are kept.
        return Launch.run(dir.toFile(), "", GatewayTest.class.getName(), args).lines()
                .filter(l -> l.startsWith("=")).map(l -> l.substring(1)).toList();
    }

    static String md5(String s) throws Exception {
        // Hex of the MD5 of the string's platform-default bytes, in the form used for the hashfile
        // values.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes()));
    }
}
