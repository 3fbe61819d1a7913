/*
 * Runs the client end to end in separate JVMs. clientJar writes a Client.jar that holds only a
 * manifest naming a main class, with its Class-Path pointing at the test classpath, and java
 * starts a process in the temporary folder and returns exit code, output and errors. Flow, run as
 * its own process, builds Security.ABED or Security.Prueba and drives the key ceremony, key
 * handout, sealing and opening by reflection; the test then runs -anotation and -checkfile through
 * the jar. Chatty checks that a client flooding standard error does not block its caller.
 */
package mx.talviren.tamps.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TClientMainTest {
    /**
     * Shared by Flow's calls and the -anotation run, so both open the same keyrings.
     */
    private static final String PASS = "changeit";

    @TempDir
    File dir;

    /**
     * Client.jar with the given Main-Class (TClient as the build makes it), its classes taken from
     * the test classpath: the tests run before package writes target/Client.jar.
     */
    private static void clientJar(File jar, Class<?> main) throws Exception {
        Manifest m = new Manifest();
        Attributes a = m.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.put(Attributes.Name.MAIN_CLASS, main.getName());
        StringBuilder cp = new StringBuilder();
        // Each entry becomes a file URI, because manifest Class-Path entries are URLs separated by
        // spaces.
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
            cp.append(new File(p).toURI()).append(' ');
        }
        a.put(Attributes.Name.CLASS_PATH, cp.toString().trim());
        jar.getParentFile().mkdirs();
        // The jar holds no classes; all of them load through Class-Path.
        new JarOutputStream(new FileOutputStream(jar), m).close();
    }

    /** java with these arguments in dir: exit code, stdout, stderr. */
    private String[] java(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        cmd.addAll(List.of(args));
        // Standard error goes to a file, not a pipe, so a child writing much there cannot block
        // while only stdout is read.
        File err = File.createTempFile("err", ".txt", dir);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectError(err).start();
        // stdout is read to its end before waitFor, so the child never stalls on a full output
        // pipe.
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        return new String[]{"" + p.waitFor(), out, Files.readString(err.toPath())};
    }

    /** Runs in the working folder: ABED's or Prueba's calls in its folder layout, and its main. */
    public static class Flow {
        /**
         * Set in main and used by call as the target of every reflective invocation.
         */
        static Object s;

        /**
         * Calls each public method of that name with args; a name overloaded with other parameter
         * lists would make invoke throw IllegalArgumentException.
         */
        static void call(String name, Object... args) throws Exception {
            for (Method m : s.getClass().getMethods()) {
                if (m.getName().equals(name)) {
                    m.invoke(s, args);
                }
            }
        }

        public static void main(String... a) throws Exception {
            // a[0] picks ABED or Prueba; ABED keeps each user under client/keys/<user>/ and public
            // certificates in client/keys/zpublic/, Prueba works in the current folder.
            s = Class.forName("Security." + a[0]).getConstructor().newInstance();
            boolean abed = a[0].equals("ABED");
            String katya = abed ? "client/keys/katya/" : "./", bob = abed ? "client/keys/bob/" : "./";
            for (String u : new String[]{"ca", "katya", "bob"}) {
                call("keyGen", u, PASS, abed ? "client/keys" : ".");
            }
            for (String u : new String[]{"katya", "bob"}) {
                String d = abed ? "client/keys/" + u + "/" : "./";
                // sign must leave u.cer and CA.cer in the user's folder d, since importCert reads
                // both from there to build u.keyring.
                call("sign", (abed ? "client/keys/ca/" : "") + "ca.jks", 365, "ca", PASS, d + u + ".csr", "CN=" + u + ", O=Talviren, C=MX", d);
                call("importCert", u, d, PASS, d + "CA.cer", d + u + ".cer");
            }
            call("publicCert", bob + "bob.keyring", "bob", PASS, abed ? "client/keys/zpublic/" : "./");
            // getPrivateABE next opens katya.abe.priv.ciph in bob's folder, which this main must
            // have left there.
            s.getClass().getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            call("getPrivateABE", bob + "bob.keyring", PASS, bob + "katya.abe.priv.ciph");
            // Sealed under grp:101 name:bob with katya's keyring, then opened into out/ with the
            // ABE key getPrivateABE wrote to bob's folder.
            call("encryptFile", "doc.tar.gz", "grp:101 name:bob", katya + "katya.keyring", PASS, "sealed/");
            call("decryptFile", "sealed/doc.tar.gz.zip", bob + "katya.abe.priv", "out/");
        }
    }

    // The key ceremony, the ABE key handout, seal and open, then a second comment.
    @ParameterizedTest
    @ValueSource(strings = {"ABED", "Prueba"})
    void abedAndPruebaRunClientJar(String cls) throws Exception {
        boolean abed = cls.equals("ABED");
        // ABED expects Client.jar under client/ and bob's files under client/keys/bob/; Prueba has
        // both in the folder itself.
        String jar = abed ? "client/Client.jar" : "Client.jar", bob = abed ? "client/keys/bob/" : "";
        clientJar(new File(dir, jar), TClient.class);
        new File(dir, "client/keys/zpublic").mkdirs();
        new File(dir, "sealed").mkdir();
        new File(dir, "out").mkdir();
        byte[] doc = new byte[50000];
        new Random().nextBytes(doc);
        Files.write(new File(dir, "doc.tar.gz").toPath(), doc);

        String[] r = java("-cp", System.getProperty("java.class.path"), Flow.class.getName(), cls);
        // The message carries the child's output and errors, so a failing run shows why.
        assertEquals("0", r[0], r[1] + r[2]);
        assertArrayEquals(doc, Files.readAllBytes(new File(dir, "out/doc.tar.gz").toPath()), r[1] + r[2]);

        // bob comments on the package katya sealed; afterwards the zip must hold com_1_katya/sign
        // and com_2_bob/sign, so bob's comment is numbered 2 after katya's.
        r = java("-jar", jar, "-anotation", "-file", "sealed/doc.tar.gz.zip", "-keyring", bob + "bob.keyring",
                "-passwd", PASS, "-abekey", bob + "katya.abe.priv", "-text", "visto");
        assertEquals("0", r[0], r[2]);
        try (ZipFile z = new ZipFile(new File(dir, "sealed/doc.tar.gz.zip"))) {
            assertNotNull(z.getEntry("com_1_katya/sign"));
            assertNotNull(z.getEntry("com_2_bob/sign"));
        }
        // Index 1 is stdout, compared untrimmed, so -checkfile must print exactly true with no
        // newline.
        assertEquals("true", java("-jar", jar, "-checkfile", "-file", "sealed/doc.tar.gz.zip")[1]);
    }

    /** A client that writes much to standard error, as a failing one can, then a line to standard output. */
    public static class Chatty {
        public static void main(String... a) {
            // 100000 characters, so a caller that leaves standard error unread would block the
            // child before done is printed.
            System.err.println("0".repeat(100000));
            System.out.println("done");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"ABED", "Prueba"})
    void muchStandardErrorDoesNotHang(String cls) throws Exception {
        clientJar(new File(dir, cls.equals("ABED") ? "client/Client.jar" : "Client.jar"), Chatty.class);
        File out = new File(dir, "out.txt");
        // The Security class runs with no arguments and the jar's main class is Chatty, so done
        // reaches out.txt only if the Security class passes the jar's output on despite the flood.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "Security." + cls).directory(dir).redirectOutput(out).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        // Descendants are destroyed before the process itself, so a launched jar left running
        // after a timeout does not outlive the test.
        p.descendants().forEach(ProcessHandle::destroy);
        p.destroy();
        // ended is false when the 60-second wait ran out; the file's content is the failure
        // message.
        assertTrue(ended && Files.readString(out.toPath()).contains("\ndone\n"), Files.readString(out.toPath()));
    }
}
