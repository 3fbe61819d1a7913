package Communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CalmeBex.IDA;
import CalmeBex.SIDA;
import Security.Security_2;
import com.beltadex.Chunk;
import com.database.Launch;
import com.sun.net.httpserver.HttpServer;
import dispersal.Dispersal;
import dispersal.WorkDir;
import gateway.GatewayServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import mx.talviren.tamps.integracion.gui.Cifrador;
import mx.talviren.tamps.raid5.RAID5ST;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The storage client against the gateway stand-in, which also plays the metadata server and the
 * storage nodes. Programs that read config.db or run ./sida run in a subprocess in the folder "work",
 * with the sida stand-in linked there and stubs/bin (docker) first on PATH.
 */
class StorageTest {
    @TempDir
    static Path dir;
    static HttpServer server;
    static String host;
    static Map<String, byte[]> chunks = new LinkedHashMap<>();
    static byte[] a = "alpha, stored as RAID5".getBytes(), b = "beta, RAID0".getBytes(), c = "gamma, encrypted".getBytes(),
            d = "delta, SIDA".getBytes(), e = "epsilon, IDA".getBytes();

    @BeforeAll
    static void start() throws Exception {
        // katya's keyring, and her ABE key sealed for her certificate
        String k = dir + "/katya/";
        Cifrador cif = new Cifrador();
        cif.keyGen("ca", "changeit", dir + "/ca/", "CN=CA");
        cif.keyGen("katya", "changeit", k);
        cif.sign(dir + "/ca/ca.jks", 365, "ca", "changeit", k + "katya.csr", "CN=katya", k);
        cif.importCert("katya", k, "changeit", k + "CA.cer", k + "katya.cer");
        cif.exportPublicCert(k + "katya.keyring", "katya", "changeit", dir + "/");
        String sealed = cif.genPrivateKeys(k + "katya.keyring", "grp:101", dir + "/katya.cer", dir + "/");

        // Each object is a tar of the original. c's object is also encrypted for "grp:101" with
        // katya's keyring before it is split.
        byte[] objA = tar("a.txt", a), objB = tar("b.txt", b), tarC = tar("c.txt", c);
        byte[] objC = cif.encryptFile(new ByteArrayInputStream(tarC), "c.txt", tarC.length, "grp:101",
                k + "katya.keyring", "changeit", new Stats()).toByteArray();
        List<byte[]> raid5 = new ArrayList<>();
        // Each partition stream becomes one chunk, placed on n0, n1 and so on in order.
        for (InputStream in : new RAID5ST(3).doPartition(new ByteArrayInputStream(objA), objA.length)) {
            raid5.add(in.readAllBytes());
        }
        // RAID0 halves: a 21-byte object splits into 0..10 and 10..21, so the odd byte goes to the
        // second chunk.
        int half = objB.length / 2;
        byte[] objD = tar("d.txt", d), objE = tar("e.txt", e);
        Files.write(dir.resolve("d.tar.gz"), objD);
        Dispersal.main(new String[] {"dis", dir + "/d.tar.gz", dir + "/d0", dir + "/d1", dir + "/d2", dir + "/d3", dir + "/d4"});
        List<byte[]> sida = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            sida.add(Files.readAllBytes(dir.resolve("d" + i)));
        }
        // IDA thirds: the last slice takes the remainder, so 20 bytes give 6, 6 and 8.
        int third = objE.length / 3;
        // f7 has chunk places but no name; its nodes receive sidaDisperseThenRetrieve's pieces. f4
        // has no disperse mode, so the robot reports it as an unknown keyfile.
        JSONArray files = new JSONArray()
                .put(stored("f1", "a.txt", "c1", "RAID5", false, a, objA, raid5))
                .put(stored("f2", "b.txt", "c1", "RAID0", false, b, objB, List.of(slice(objB, 0, half), slice(objB, half, objB.length))))
                .put(stored("f3", "c.txt", "c2", "SINGLE", true, c, objC, List.of(objC)))
                .put(stored("f5", "d.txt", "c1", "SIDA", false, d, objD, sida))
                .put(stored("f6", "e.txt", "c1", "IDA", false, e, objE,
                        List.of(slice(objE, 0, third), slice(objE, third, 2 * third), slice(objE, 2 * third, objE.length))))
                .put(new JSONObject("{keyfile: f7, disperse: SIDA, chunks_info: [{id: f7k0, node: n0}, {id: f7k1, node: n1},"
                        + " {id: f7k2, node: n2}, {id: f7k3, node: n3}, {id: f7k4, node: n4}]}"))
                .put(new JSONObject("{keyfile: f4, namefile: ghost.txt, sizefile: 1, hashfile: x, tokencatalog: c1}"))
                // a mode the robot does not know: it reports the file and goes on with the others
                .put(new JSONObject("{keyfile: f8, namefile: h.txt, sizefile: 1, hashfile: x, tokencatalog: c1, disperse: raid5, chunks_info: []}"))
                .put(new JSONObject("{keyfile: YOUR_FILE_KEY, namefile: notes.txt, disperse: SINGLE, chunks_info: []}"));
        Files.writeString(dir.resolve("data.json"), new JSONObject("""
            {"users": [{"tokenuser": "u1", "username": "katya", "password": "pw", "access_token": "t1"}],
             "catalogs": [{"tokencatalog": "c1", "namecatalog": "docs", "dispersemode": "RAID5", "encryption": false, "father": "/", "group": "g", "tokenuser": "u1"},
              {"tokencatalog": "c2", "namecatalog": "docs/sub", "dispersemode": "SINGLE", "encryption": true, "father": "c1", "group": "g", "tokenuser": "u1"}]}
            """).put("files", files).toString());
        // Port 0 lets the system pick a free port, which is read back into host.
        server = GatewayServer.start(0, dir.resolve("data.json"));
        host = "127.0.0.1:" + server.getAddress().getPort();
        // The uploads must come after host is set, because url() builds on it.
        for (Map.Entry<String, byte[]> e : chunks.entrySet()) {
            Communication_2.uploadStream(new ByteArrayInputStream(e.getValue()), url(e.getKey()), "u1", e.getValue().length);
        }
        // The sealed ABE key is stored under keys/u1 for the programs run in "work" to fetch.
        Communication_2.uploadFile(new File(sealed), url("keys/u1"), "u1");
        // f1's first RAID5 chunk is removed, so a.txt must be rebuilt from the remaining chunks.
        Files.delete(dir.resolve("nodes/n0/f1k0"));
        Files.createDirectory(dir.resolve("work"));
        WorkDir.link(dir.resolve("work"), "sida");
        Files.writeString(dir.resolve("work/config.db"), k + "katya.keyring\nchangeit\nabe\na\np\n" + host + "\n" + host + "\ndl\n");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void robotDownloaderFetchesCatalogAndSubcatalog() throws Exception {
        String out = dir + "/work/out";
        String[] args = {"u1", "k1", "c1", "1", "1", "UAT", out, "t1", "true"};
        String log = Launch.run(dir.resolve("work").toFile(), "", "mx.talviren.tamps.integracion.gui.RobotDownloader", args);
        assertTrue(log.contains("unknown keyfile f4") && log.contains("No enum constant Communication.Modes.raid5"), log);
        assertArrayEquals(a, Files.readAllBytes(Path.of(out, "a.txt")));
        assertArrayEquals(b, Files.readAllBytes(Path.of(out, "b.txt")));
        assertArrayEquals(c, Files.readAllBytes(Path.of(out, "sub", "c.txt")));
        assertArrayEquals(d, Files.readAllBytes(Path.of(out, "d.txt")));
        assertArrayEquals(e, Files.readAllBytes(Path.of(out, "e.txt")));
        log = Launch.run(dir.resolve("work").toFile(), "", "mx.talviren.tamps.integracion.gui.RobotDownloader", args);
        assertTrue(log.contains("unknown keyfile f4") && !log.contains("Salio Descarga"), log);
    }

    @Test
    void sidaDisperseThenRetrieve(@TempDir Path work) throws Exception {
        WorkDir.link(work, "sida");
        // also a name with a space and no dot; each of the five pieces reaches its node
        for (String[] names : new String[][] {{"s.tar.gz", "s.txt"}, {"s t.tar.gz", "s t"}}) {
            byte[] obj = tar("s.txt", ("sigma, dispersed and rebuilt as " + names[1]).getBytes());
            Files.write(work.resolve(names[0]), obj);
            // Runs in a subprocess so the linked sida program and stubs/bin on PATH apply.
            Launch.run(work.toFile(), "", StorageTest.class.getName(), host, names[0], names[1]);
            // The rebuilt object lands in Dispersal/<name>.zip and must match the dispersed one
            // byte for byte.
            assertArrayEquals(obj, Files.readAllBytes(work.resolve("Dispersal/" + names[0] + ".zip")));
        }
        // The fifth piece must reach the last node, n4.
        assertTrue(Files.exists(dir.resolve("nodes/n4/f7k4")));
    }

    @Test
    void sidaProgramFailuresThrow(@TempDir Path work) throws Exception {
        WorkDir.link(work, "sida");
        String log = Launch.run(work.toFile(), "", StorageTest.class.getName(), "fail");
        assertTrue(log.contains("=disperse IOException") && log.contains("=retrieve IOException"), log);
    }

    @Test
    void communicationTestPrintsStoredName() throws Exception {
        assertTrue(Launch.run(dir.resolve("work").toFile(), "", "Communication.Test").contains("son: notes.txt"));
    }

    @Test
    void chunksUploadedServedBackStatsAndChunkMap() throws Exception {
        Files.write(dir.resolve("w0"), a);
        // run() works synchronously; the started worker releases sem when it finishes.
        new UploadWorker(url("n9/w0"), "u1", dir.resolve("w0").toFile()).run();
        Semaphore sem = new Semaphore(0);
        new UploadWorker(url("n9/w1"), "u1", new ByteArrayInputStream(b), b.length, sem).start();
        sem.acquire();
        Communication_2.downloadFile(url("n9/w0"), dir + "/r0");
        Communication_2.downloadFile(url("n9/w1"), dir + "/r1");
        assertArrayEquals(a, Files.readAllBytes(dir.resolve("r0")));
        assertArrayEquals(b, Files.readAllBytes(dir.resolve("r1")));

        Stats up = new Stats();
        up.sendTimes("sync", 4);
        assertEquals("stats of w0 kept by /stats.php", up.commit(host, "u1", "k1", a.length, 1, "w0", "UAT"));
        Stats down = new Stats();
        String[] urls = Communication_2.userSync(host, "f2", "c1", Modes.RAID0, "u1", down);
        assertEquals("stats of f2 kept by /stats_d.php", down.commit(host, "u1", "k1", b.length, 2, "f2", "UAT"));
        HashMap<String, Chunk> map = IDA.getChunks("f2", "u1", host, urls);
        assertEquals(2, map.size());
        assertEquals(url("n0/f2k0"), map.get("b.txt_0").getServer());
        assertEquals(url("n1/f2k1"), map.get("b.txt_1").getServer());
    }

    @Test
    void workersTellFailedTransfers() throws Exception {
        Semaphore sem = new Semaphore(0);
        InputStream[] list = new InputStream[1];
        new DownloadWorker(url("n9/none"), 1, list, sem, 0).start();
        UploadWorker good = new UploadWorker(url("n9/w2"), "u1", new ByteArrayInputStream(a), a.length, sem);
        UploadWorker bad = new UploadWorker("http://" + host + "/none/w2", "u1", new ByteArrayInputStream(a), a.length, sem);
        good.start();
        bad.start();
        // Three permits: one download and two uploads, each releasing once whether it succeeds or
        // fails.
        assertTrue(sem.tryAcquire(3, 30, TimeUnit.SECONDS));
        assertNull(list[0]);
        // A good upload keeps the status "201". A failed upload leaves response null, and a failed
        // download leaves list[0] null.
        assertEquals("201", good.response);
        assertNull(bad.response);
    }

    @Test
    void tokensSavedAndRead(@TempDir File work) throws Exception {
        new File(work, "Dispersal").mkdir();
        // The token file holds the token, then the API token, one per line.
        Files.writeString(new File(work, "Dispersal/bob").toPath(), "tb\nab\n");
        String log = Launch.run(work, "", StorageTest.class.getName());
        // The saved pair is read back by the default Tokens and bob's pair by his file. ana has no
        // file, so fileExists is false.
        assertTrue(log.contains("=tu ta true\n=tb ab true\n=false"), log);
    }

    /**
     * Runs in the subprocess of tokensSavedAndRead; with "fail" in that of sidaProgramFailuresThrow
     * (dis and rec exit with 1: no object, no pieces); or with the stand-in's host, an object and a
     * name in that of sidaDisperseThenRetrieve: the object dispersed to f7's nodes, then rebuilt
     * from the URLs userSync gives.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("fail")) {
            timed("disperse", () -> new SIDA().disperse("none.tar.gz", new String[5], "u1", new Stats()));
            timed("retrieve", () -> new SIDA().retrieve(new String[0], "none.txt"));
            return;
        }
        if (args.length > 0) {
            host = args[0];
            String[] uri = new String[5];
            for (int i = 0; i < uri.length; i++) {
                uri[i] = url("n" + i + "/f7k" + i);
            }
            timed("disperse", () -> new SIDA().disperse(args[1], uri, "u1", new Stats()));
            // The folder must exist before retrieve writes the rebuilt object into it.
            new File(SIDA.FOLDER).mkdir();
            timed("retrieve", () -> new SIDA().retrieve(Communication_2.userSync(host, "f7", "c9", Modes.SIDA, "u1", new Stats()), args[2]));
            return;
        }
        Tokens.saveAPIToken("tu", "ta");
        Tokens t = new Tokens();
        Tokens u = new Tokens("bob");
        System.out.println("=" + t.getToken() + " " + t.getAPIToken() + " " + t.fileExists);
        System.out.println("=" + u.getToken() + " " + u.getAPIToken() + " " + u.fileExists);
        System.out.println("=" + new Tokens("ana").fileExists);
    }

    /** Runs call on a daemon thread and prints how it failed; one still running after 30 s ends the run with 1. */
    static void timed(String name, Callable<?> call) throws Exception {
        FutureTask<?> task = new FutureTask<>(call);
        Thread t = new Thread(task);
        // Daemon, so a hung call does not keep the JVM alive after main returns.
        t.setDaemon(true);
        t.start();
        try {
            // A call that succeeds prints nothing. A TimeoutException leaves main uncaught and the
            // subprocess exits with 1.
            task.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            System.out.println("=" + name + " " + e.getCause().getClass().getSimpleName());
        }
    }

    /** A file's record with its chunks, chunk i as id keyfile+"k"+i on node "n"+i. */
    static JSONObject stored(String key, String name, String cat, String mode, boolean enc, byte[] original,
            byte[] object, List<byte[]> parts) throws Exception {
        JSONArray info = new JSONArray();
        for (int i = 0; i < parts.size(); i++) {
            info.put(new JSONObject().put("id", key + "k" + i).put("name", name + "_" + i)
                    .put("size", parts.get(i).length).put("node", "n" + i));
            chunks.put("n" + i + "/" + key + "k" + i, parts.get(i));
        }
        // The hash is the lowercase hex MD5 of the original content, not of the stored object.
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(original));
        return new JSONObject().put("keyfile", key).put("namefile", name).put("sizefile", original.length)
                .put("hashfile", md5).put("tokencatalog", cat).put("disperse", mode).put("storedsize", object.length)
                .put("encrypted", enc).put("chunks_info", info);
    }

    /**
     * Returns what Security_2.getOutpuStreamFromFile builds from a file of that name in dir. A
     * later call with the same name overwrites that file.
     */
    static byte[] tar(String name, byte[] content) throws Exception {
        Path f = dir.resolve(name);
        Files.write(f, content);
        return new Security_2().getOutpuStreamFromFile(f.toFile()).toByteArray();
    }

    static byte[] slice(byte[] bytes, int from, int to) {
        return java.util.Arrays.copyOfRange(bytes, from, to);
    }

    static String url(String nodePath) {
        return "http://" + host + "/nodes/" + nodePath;
    }
}
