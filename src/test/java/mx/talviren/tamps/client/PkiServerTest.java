/*
 * Drives TClient's commands and Connection against a PKI server that PkiServer.start runs
 * in-process on port 8443. All keystores and keyrings live in one static temporary folder that
 * every test shares. ceremony runs once before the tests and stop shuts the server after them.
 * ceremony makes the CA keystore, starts the server on it, then for katya and bob generates a key,
 * has the CA sign the request through -signserver, fetches the CA certificate and imports both
 * into the user's keyring. run captures what TClient prints, so each command's answer can be
 * compared as a string.
 */
package mx.talviren.tamps.client;

import static org.junit.jupiter.api.Assertions.*;

import com.database.Launch;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.zip.ZipFile;

import mx.talviren.tamps.crypto.certs.KeyTool;
import mx.talviren.tamps.crypto.connection.Connection;
import mx.talviren.tamps.zip.ZipFile2;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pki.PkiServer;

/**
 * TClient's server commands and Connection against the PKI server stand-in. The commands use
 * port 8443, so the stand-in listens there. Users get Connection.Prueba's keystore password.
 */
class PkiServerTest {
    /**
     * CA_PASS protects ca.jks and is what the server opens it with; PASS is used for every user
     * keystore and keyring, and bobJks's bytes are loaded with it.
     */
    static final String CA_PASS = "capass", PASS = "<keystore-password>";
    @TempDir
    static Path dir;
    static String d;
    /**
     * Started in ceremony and stopped in stop; static because both are class-level lifecycle
     * methods.
     */
    static HttpsServer server;

    /** TClient.main with these arguments; what it printed. */
    static String run(String... args) throws Exception {
        // System.out is swapped for a buffer during the call, and the finally block puts the old
        // stream back even when TClient.main throws, so one failing command does not silence later
        // output.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            TClient.main(args);
        } finally {
            System.setOut(old);
        }
        // trim drops the trailing newline, so a command that prints true compares equal to "true".
        return out.toString().trim();
    }

    static String[] server(String cmd, String keyring, String pass, String... more) {
        String[] args = new String[7 + more.length];
        System.arraycopy(new String[]{cmd, "-server", "127.0.0.1", "-keyring", keyring, "-passwd", pass}, 0, args, 0, 7);
        System.arraycopy(more, 0, args, 7, more.length);
        return args;
    }

    // The CA's keystore, the stand-in, and katya's and bob's keyrings with certificates it issued.
    @BeforeAll
    static void ceremony() throws Exception {
        // The CA key comes first because PkiServer.start opens ca.jks with CA_PASS and alias ca.
        d = dir + "/";
        run("-keygen", "-alias", "ca", "-passwd", CA_PASS, "-path", d, "-dname", "CN=Root CA, O=Talviren, C=MX");
        try {
            // A BindException means something else holds 8443, which TClient's commands need; the
            // test stops here with that reason.
            server = PkiServer.start(8443, d + "ca.jks", CA_PASS.toCharArray(), "ca", dir.resolve("data"));
        } catch (BindException e) {
            fail("port 8443, which TClient's server commands use, is taken");
        }
        // For each user, -keygen leaves u.csr, -signserver has the CA turn it into u.cer under d,
        // -getpubcert writes CA.cer, and -importcert reads both to build u.keyring.
        for (String u : new String[]{"katya", "bob"}) {
            run("-keygen", "-alias", u, "-passwd", PASS, "-path", d);
            run(server("-signserver", d + "ca.jks", CA_PASS, "-alias", "ca", "-request", d + u + ".csr",
                    "-dname", "CN=" + u + ", OU=Alumnos, O=Talviren, C=MX", "-validity", "365", "-out", d));
            run(server("-getpubcert", d + "ca.jks", CA_PASS, "-out", d));
            run("-importcert", "-alias", u, "-keyspath", d, "-passwd", PASS, "-cacert", d + "CA.cer", "-usercert", d + u + ".cer");
        }
    }

    @AfterAll
    static void stop() {
        // stop(0) ends the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Reads bob.jks out of the bob.keyring zip into memory, because KeyStore.load and Connection
     * both take it as bytes.
     */
    static byte[] bobJks() throws Exception {
        try (ZipFile keyring = new ZipFile(d + "bob.keyring")) {
            return keyring.getInputStream(keyring.getEntry("bob.jks")).readAllBytes();
        }
    }

    // The issued certificate chains to the CA in the keyring; public certificates, checkCert and
    // the user list; a malformed dname is refused before any request.
    @Test
    void signCertificatesAndListUsers() throws Exception {
        KeyStore bob = KeyStore.getInstance("JKS");
        bob.load(new ByteArrayInputStream(bobJks()), PASS.toCharArray());
        String keyring = d + "bob.keyring";
        // Without -alias the command fetches the CA certificate into CA.cer, with -alias bob it
        // fetches bob's into bob.cer; the keyring's chain is [bob, CA], so index 1 must equal
        // CA.cer and index 0 bob.cer.
        run(server("-getpubcert", keyring, PASS, "-out", d));
        run(server("-getpubcert", keyring, PASS, "-alias", "bob", "-out", d));
        assertArrayEquals(bob.getCertificateChain("bob")[1].getEncoded(), Files.readAllBytes(Path.of(d + "CA.cer")));
        assertArrayEquals(bob.getCertificateChain("bob")[0].getEncoded(), Files.readAllBytes(Path.of(d + "bob.cer")));
        assertEquals("true", run(server("-checkcert", keyring, PASS, "-cert", d + "bob.cer")));
        // eve's key is generated locally and never sent to -signserver, so the certificate KeyTool
        // exports from it must make checkcert print false.
        run("-keygen", "-alias", "eve", "-passwd", PASS, "-path", d);
        KeyTool.main(new String[]{"-export", "-alias", "eve", "-storepass", PASS, "-keystore", d + "eve.jks", "-file", d + "eve.cer"});
        assertEquals("false", run(server("-checkcert", keyring, PASS, "-cert", d + "eve.cer")));

        // katya and bob both carry OU=Alumnos, O=Talviren, so there are two lines; CN=bob, C=MX
        // matches bob alone, printed as 2, the alias and the dname with no spaces after commas.
        assertEquals(2, run(server("-userlist", keyring, PASS, "-dname", "OU=Alumnos, O=Talviren")).lines().count());
        assertEquals("2 bob CN=bob,OU=Alumnos,O=Talviren,C=MX", run(server("-userlist", keyring, PASS, "-dname", "CN=bob, C=MX")));
        // CN has no value, so the command throws with the message Malformed dname; run's finally
        // still restores System.out.
        assertEquals("Malformed dname", assertThrows(Exception.class,
                () -> run(server("-userlist", keyring, PASS, "-dname", "CN"))).getMessage());
    }

    // Katya leaves an ABE key sealed for bob; bob fetches it and opens it.
    @Test
    void abeKeyHandout() throws Exception {
        // -pubcert writes katya.cer and bob.cer locally; bob.cer names the recipient when -privabe
        // seals katya's name:bob key into katya.abe.priv.ciph.
        run("-pubcert", "-keyring", d + "katya.keyring", "-passwd", PASS, "-out", d);
        run("-pubcert", "-keyring", d + "bob.keyring", "-passwd", PASS, "-out", d);
        run("-privabe", "-keyring", d + "katya.keyring", "-atributes", "name:bob", "-cert", d + "bob.cer", "-out", d);
        String[] upload = server("-uploadabe", d + "katya.keyring", PASS, "-abekey", d + "katya.abe.priv.ciph", "-cert", d + "bob.cer");
        upload[2] = "127.0.0.2";
        assertThrows(Exception.class, () -> run(upload));
        assertTrue(new File(d + "katya.abe.priv.ciph").exists());
        upload[2] = "127.0.0.1";
        assertEquals("true", run(upload));
        assertFalse(new File(d + "katya.abe.priv.ciph").exists());

        // bob fetches what katya left for him into in/, with katya.cer naming the sender, then
        // opens it with his keyring; a non-empty katya.abe.priv shows the key was recovered.
        Files.createDirectory(dir.resolve("in"));
        run(server("-downloadabe", d + "bob.keyring", PASS, "-cert", d + "katya.cer", "-out", d + "in"));
        run("-getprivabe", "-keyring", d + "bob.keyring", "-passwd", PASS, "-abekey", d + "in/katya.abe.priv.ciph");
        assertTrue(Files.size(Path.of(d + "in/katya.abe.priv")) > 0);
    }

    // A sealed package stored, fetched by name and checked on the server in both modes.
    @Test
    void packageIntegrityOnServer() throws Exception {
        Files.writeString(Path.of(d + "doc.txt"), "acta de calificaciones");
        Files.createDirectories(dir.resolve("sealed"));
        // Seals doc.txt under policy name:bob with katya's keyring into sealed/doc.txt.zip.
        run("-crypt", "-file", d + "doc.txt", "-policy", "name:bob", "-keyring", d + "katya.keyring", "-passwd", PASS, "-out", d + "sealed");
        File pkg = new File(d + "sealed/doc.txt.zip");
        // Connection takes bob's keystore bytes directly; uploadFile returns the server's answer
        // as a string, and downloadFile by name must give back the same bytes.
        Connection con = new Connection("127.0.0.1", 8443, bobJks(), PASS.toCharArray());
        assertEquals("true", con.uploadFile(pkg));
        assertArrayEquals(Files.readAllBytes(pkg.toPath()), con.downloadFile("doc.txt.zip"));

        // changed keeps the name doc.txt.zip in another folder, with only its metadata entry
        // replaced, so it differs from the stored package in content alone.
        File changed = new File(d + "doc.txt.zip");
        Files.copy(pkg.toPath(), changed.toPath());
        ZipFile2 zip = new ZipFile2(changed);
        zip.replaceEntry(new ByteArrayInputStream("otra".getBytes()), "metadata", "/");
        zip.close();
        // In each mode the original must check true and the altered copy false.
        for (String mode : new String[]{"hash", "file"}) {
            assertEquals("true", run(server("-checkfile", d + "bob.keyring", PASS, "-file", pkg.getPath(), "-mode", mode)));
            assertEquals("false", run(server("-checkfile", d + "bob.keyring", PASS, "-file", changed.getPath(), "-mode", mode)));
        }
    }

    // A call the server refuses gives its connection back: three rounds on one Connection (two
    // connections per server) all get their answer. Without its folders the stand-in refuses them.
    @Test
    void refusedCallsReleaseTheirConnections() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress().getPort(); the
        // data folders start creates are deleted so the server refuses every call.
        Path data = dir.resolve("broken");
        HttpsServer broken = PkiServer.start(0, d + "ca.jks", CA_PASS.toCharArray(), "ca", data);
        try {
            for (String sub : new String[]{"certs", "abe", "files"}) {
                Files.delete(data.resolve(sub));
            }
            Connection con = new Connection("127.0.0.1", broken.getAddress().getPort(), bobJks(), PASS.toCharArray());
            // The content is not a valid request; the file only has to exist to be sent.
            File csr = Files.writeString(dir.resolve("bob.req"), "no request").toFile();
            // The preemptive timeout turns a hang, such as waiting for a connection that was never
            // given back, into a failure after 30 seconds.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
                for (int i = 0; i < 3; i++) {
                    // Each refused call must return its empty answer: an empty string, null,
                    // "error" or an empty collection, according to the method.
                    assertEquals("", con.getUserList("bob", null, null, null, null, null));
                    assertNull(con.getPublicCert("bob"));
                    assertEquals("error", con.checkCert(csr));
                    assertEquals("error", con.checkSign(csr, new byte[64], "hash", BigInteger.ONE));
                    assertNull(con.downloadFile("doc.txt.zip"));
                    assertNull(con.signCert(csr, "ca", CA_PASS.toCharArray(), "CN=bob", "365"));
                    assertNull(con.uploadFile(csr));
                    assertTrue(con.downloadABEKey(BigInteger.ONE, BigInteger.TWO).isEmpty());
                }
            });
        } finally {
            // finally stops this extra server even when an assertion fails.
            broken.stop(0);
        }
    }

    // Connection.Prueba presents run/keys/bob/bob/bob.jks of its working folder to auth.
    @Test
    void pruebaAuthenticatesWithBobsKeystore() throws Exception {
        // Launch.run starts this class's main with work as its folder and 8443 as its argument, so
        // the keystore is written at the path Prueba opens there; the output must end with bob's
        // dname.
        Path jks = dir.resolve("work/run/keys/bob/bob/bob.jks");
        Files.createDirectories(jks.getParent());
        Files.write(jks, bobJks());
        assertTrue(Launch.run(dir.resolve("work").toFile(), "", PkiServerTest.class.getName(), "8443")
                .endsWith("CN=bob,OU=Alumnos,O=Talviren,C=MX"));
    }

    /**
     * Entry point of the launched process: prints what Connection.Prueba returns for the local
     * host and the port in args[0].
     */
    public static void main(String[] args) throws Exception {
        System.out.print(Connection.Prueba("127.0.0.1", Integer.parseInt(args[0])));
    }
}
